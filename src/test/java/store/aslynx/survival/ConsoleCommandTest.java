/*
 * Checks the plugin's start and stop and the console side of /lst. Start writes config.yml and
 * messages.yml and logs a feature and crossplay summary; players.yml appears only at stop. Help,
 * info, reload, debug and an unknown subcommand each print fixed text that is compared in full.
 */
package store.aslynx.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, stop and /lst from the server console. */
class ConsoleCommandTest {
    @TempDir
    Path dir;

    @Test
    void startWritesDefaultFilesAndLogsSummaryAndStopSavesPlayers() {
        // No try-with-resources here, because the test calls stop() itself to capture the shutdown
        // message and to check players.yml afterward.
        TestServer server = new TestServer(dir);
        Path data = dir.resolve("plugins/LynxSurvivalToolkit");
        assertTrue(Files.exists(data.resolve("config.yml")));
        assertTrue(Files.exists(data.resolve("messages.yml")));
        assertTrue(server.started().contains("Features: vein-miner=on tree-feller=on auto-replant=on"));
        // The start log prints true/false, while /lst info further down prints the same state as
        // yes/no.
        assertTrue(server.started().contains("Crossplay: Geyser=false Floodgate=false"));
        assertFalse(server.started().contains("warnings"));
        // Right after start players.yml does not exist yet; only stop writes it.
        assertFalse(Files.exists(data.resolve("players.yml")));
        assertTrue(server.stop().contains("Lynx Survival Toolkit disabled."));
        assertTrue(Files.exists(data.resolve("players.yml")));
    }

    @Test
    void helpShowsEveryLineButSelftestWithoutTheProperty() {
        try (TestServer server = new TestServer(dir)) {
            String help = server.run("lst help");
            // A bare /lst prints the same text as /lst help.
            assertEquals(help, server.run("lst"));
            // The list ends at debug: without the self-test property no selftest line is shown.
            assertEquals("Lynx Survival Toolkit\n/lst info - show status\n"
                    + "/lst toggle <feature> - turn a feature on or off for you\n"
                    + "/lst reload - reload config.yml and messages.yml\n"
                    + "/lst debug - switch debug logging\n", help);
        }
    }

    @Test
    void infoShowsVersionFeaturesCrossplayQueueAndDebug() {
        // Edited before start, so the first info already shows tree-feller=off.
        TestServer.edit(dir, "config.yml", "features.tree-feller.enabled", false);
        try (TestServer server = new TestServer(dir)) {
            // The version comes from the project.version system property, which the test run has
            // to set.
            assertEquals("Lynx Survival Toolkit v" + System.getProperty("project.version") + "\n"
                    + "Features: vein-miner=on tree-feller=off auto-replant=on\n"
                    + "Crossplay: Geyser=no Floodgate=no\n"
                    + "Queue: 0 players pending, 0 blocks broken\n"
                    + "Debug: no\n", server.run("lst info"));
        }
    }

    @Test
    void reloadCountsWarningsAndAppliesTheEditedFile() {
        try (TestServer server = new TestServer(dir)) {
            // Edited after start, so the changes only show up through reload; the 8000 node limit
            // is the one warning counted.
            TestServer.edit(dir, "config.yml", "features.vein-miner.enabled", false,
                    "settings.performance.max-search-nodes", 8000);
            assertEquals("[LST] Configuration reloaded (1 warnings).\n", server.run("lst reload"));
            assertTrue(server.run("lst info").contains("vein-miner=off tree-feller=on"));
        }
    }

    @Test
    void debugSwitchesOnThenOffAndInfoFollows() {
        try (TestServer server = new TestServer(dir)) {
            assertEquals("[LST] Debug mode on.\n", server.run("lst debug"));
            // A leading slash on the console line gives the same result as the bare command.
            assertTrue(server.run("/lst info").contains("Debug: yes"));
            assertEquals("[LST] Debug mode off.\n", server.run("lst debug"));
            assertTrue(server.run("lst info").contains("Debug: no"));
        }
    }

    @Test
    void unknownSubcommandIsNamed() {
        try (TestServer server = new TestServer(dir)) {
            assertEquals("[LST] Unknown subcommand: nonsense. Try /lst help.\n", server.run("lst nonsense"));
        }
    }
}
