/*
 * Starts the server with two extra plugin jars from the stubs folders next to target/classes, then
 * checks that the start log and /lst info report both as present. A player joined with the bedrock
 * flag is reported as Bedrock, and a plain join is reported as Java.
 */
package store.aslynx.survival;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bedrock detection with the Floodgate and Geyser stand-ins loaded beside the toolkit. */
class CrossplayTest {
    @TempDir
    Path dir;

    @Test
    void withFloodgateAndGeyserInfoReportsEachPlayersPlatform() {
        // These jar paths are relative to the working directory, so both stub projects must be
        // built before this test runs.
        try (TestServer server = new TestServer(dir, "stubs/floodgate/target/floodgate-1.0.jar",
                "stubs/geyser/target/geyser-1.0.jar")) {
            assertTrue(server.started().contains("Crossplay: Geyser=true Floodgate=true"), server.started());
            assertTrue(server.run("lst info").contains("Crossplay: Geyser=yes Floodgate=yes"));
            server.run("join Steve", "join Bee bedrock");
            assertTrue(server.run("as Steve lst info").contains("[Steve] Platform: Java\n"));
            assertTrue(server.run("as Bee lst info").contains("[Bee] Platform: Bedrock\n"));
        }
    }
}
