/*
 * Covers two start-up jobs of configuration loading: upgrading version-1 config.yml and
 * messages.yml in place, and replacing invalid values with usable ones while logging a warning for
 * each. Tests write or edit the files before constructing the server, match lines in the start log
 * from started(), and where needed reload the saved YAML to see what was written back. A later
 * start on a migrated file must not migrate again.
 */
package store.aslynx.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Upgrading version 1 files in place, and turning bad values into warnings. */
class ConfigMigrationTest {
    @TempDir
    Path dir;

    /**
     * Writes raw text with no config-version key, creating the plugin folder first because the
     * temporary directory starts empty; the returned path is the written file.
     */
    private Path write(String file, String text) throws IOException {
        Path path = dir.resolve("plugins/LynxSurvivalToolkit/" + file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    @Test
    void aVersionOneConfigGetsTheNewFactoryValuesButKeepsTheOwners() throws IOException {
        // Old values ACTIONBAR, 512, 200 and 500 are each swapped for the new ones named in the
        // log, while max-logs 100 appears nowhere in the migration log and is still 100 afterward.
        Path config = write("config.yml", "settings:\n  feedback: ACTIONBAR\n  performance:\n    max-search-nodes: 512\n"
                + "features:\n  vein-miner:\n    cooldown-ms: 200\n  tree-feller:\n    max-logs: 100\n"
                + "    cooldown-ms: 500\n");
        try (TestServer server = new TestServer(dir)) {
            assertTrue(server.started().contains("[Config] Migrated config.yml to version 2 (settings.feedback "
                    + "ACTIONBAR -> NONE; max-search-nodes 512 -> 2048; vein-miner cooldown 200 -> 50 ms; "
                    + "tree-feller cooldown 500 -> 100 ms; config-version -> 2)"), server.started());
        }
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(config.toFile());
        assertEquals(2, saved.getInt("config-version", 0));
        assertEquals("NONE", saved.getString("settings.feedback"));
        assertEquals(2048, saved.getInt("settings.performance.max-search-nodes", 0));
        assertEquals(50, saved.getInt("features.vein-miner.cooldown-ms", 0));
        assertEquals(100, saved.getInt("features.tree-feller.max-logs", 0));
        assertEquals(100, saved.getInt("features.tree-feller.cooldown-ms", 0));
        // Starting again on the already upgraded file logs no migration, so the version-2 marker
        // written above stops a second pass.
        try (TestServer again = new TestServer(dir)) {
            assertFalse(again.started().contains("Migrated"), again.started());
        }
    }

    @Test
    void versionOneMessagesLoseOnlyUntouchedFactoryTexts() throws IOException {
        // The vein-miner text is left as shipped and is emptied to silence it; the tree-feller
        // text was changed by the owner and survives unchanged.
        Path messages = write("messages.yml", "feature:\n  vein-miner:\n    done: \"&bVein Miner &8» &f{blocks} &7blocks\"\n"
                + "  tree-feller:\n    done: \"&aTrees! {logs}\"\n");
        try (TestServer server = new TestServer(dir)) {
            assertTrue(server.started().contains(
                    "[Messages] Migrated messages.yml to version 2 (silenced: feature.vein-miner.done)"), server.started());
        }
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(messages.toFile());
        assertEquals(2, saved.getInt("config-version", 0));
        assertEquals("", saved.getString("feature.vein-miner.done"));
        assertEquals("&aTrees! {logs}", saved.getString("feature.tree-feller.done"));
    }

    @Test
    void badValuesBecomeWarningsWithSafeValues() {
        // Every pair is invalid in one way: 8000 is above the 4096 limit, 0.5 below the 1.0 radius
        // floor, -5 below a zero cooldown, CROUCH and LOUD are no known mode, WHEAT_SEEDS is not a
        // block, NOT_A_BLOCK is no material, and the crop list holds nothing usable.
        TestServer.edit(dir, "config.yml", "settings.performance.max-search-nodes", 8000,
                "settings.performance.max-search-radius", 0.5, "features.tree-feller.cooldown-ms", -5,
                "features.vein-miner.activation", "CROUCH", "settings.feedback", "LOUD",
                "features.vein-miner.blocks", List.of("IRON_ORE", "WHEAT_SEEDS", "NOT_A_BLOCK"),
                "features.auto-replant.crops", List.of("WHEAT_SEEDS"));
        try (TestServer server = new TestServer(dir)) {
            String log = server.started();
            for (String warning : List.of(
                    "Value at 'settings.performance.max-search-nodes' (8000) is outside the range 16..4096; using 4096",
                    "Value at 'settings.performance.max-search-radius' (0.5) is outside the range 1.0..64.0; using 1.0",
                    "Value at 'features.tree-feller.cooldown-ms' (-5) is outside the range 0..60000; using 0",
                    "Unknown value at 'features.vein-miner.activation' (CROUCH); using ALWAYS",
                    "Unknown value at 'settings.feedback' (LOUD); using ACTIONBAR",
                    "Material is not a block at 'features.vein-miner.blocks': WHEAT_SEEDS",
                    "Unknown material at 'features.vein-miner.blocks': NOT_A_BLOCK",
                    "List 'features.auto-replant.crops' contains no valid materials; using default",
                    "Configuration has 9 warnings")) {
                // The message is passed so a failure names which warning was missing from the log.
                assertTrue(log.contains(warning), warning);
            }
            // Reload re-reads the same files and reports the same count of 9 as the start did.
            assertEquals("[LST] Configuration reloaded (9 warnings).\n", server.run("lst reload"));
            // Alex never sneaks, yet the iron row is mined because the unknown activation fell
            // back to ALWAYS; coal stays because only IRON_ORE survived in the block list.
            server.run("join Alex", "hold Alex IRON_PICKAXE", "fill 0 10 0 1 10 0 COAL_ORE",
                    "fill 0 12 0 1 12 0 IRON_ORE", "break Alex 0 10 0", "break Alex 0 12 0", "tick");
            assertEquals("COAL_ORE", server.block(1, 10, 0));
            assertEquals("AIR", server.block(1, 12, 0));
        }
    }
}
