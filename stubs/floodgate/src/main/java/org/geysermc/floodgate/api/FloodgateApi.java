// Stand-in for the Floodgate API (not its code): the two members the toolkit calls.
package org.geysermc.floodgate.api;

import java.util.UUID;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    /** Floodgate marks the players it lets in from Bedrock by ids whose upper 64 bits are zero. */
    public boolean isFloodgatePlayer(UUID id) {
        return id.getMostSignificantBits() == 0L;
    }
}
