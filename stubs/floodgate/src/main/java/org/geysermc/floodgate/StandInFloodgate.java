// Stand-in for the Floodgate plug-in (not its code): a main class, so the server loads the API.
package org.geysermc.floodgate;

import org.bukkit.plugin.java.JavaPlugin;

public final class StandInFloodgate extends JavaPlugin {
}
