/*
 * Checks what quitting and dying do to a queued vein and to the vein-miner cooldown, and that
 * settings.feedback sends the done message to chat, the action bar or nowhere. Setup gives a
 * 60-second cooldown, so a second vein in one test fires only when the cooldown was cleared or
 * bypassed. It also places two three-block coal rows at y 10 and y 12.
 */
package store.aslynx.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What quitting and dying do to queued work and cooldowns, and where feedback goes. */
class PlayerEventsTest {
    @TempDir
    Path dir;
    private TestServer server;

    @BeforeEach
    void start() {
        TestServer.edit(dir, "config.yml", "settings.feedback", "CHAT", "features.vein-miner.cooldown-ms", 60_000);
        TestServer.edit(dir, "messages.yml", "feature.vein-miner.done", "vein {blocks}");
        server = new TestServer(dir);
        server.run("join Alex", "sneak Alex on", "hold Alex IRON_PICKAXE",
                "fill 0 10 0 2 10 0 COAL_ORE", "fill 0 12 0 2 12 0 COAL_ORE");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void quittingDropsTheQueuedVeinAndTheCooldown() {
        // The quit comes before any tick, so the queued rest of the row is dropped; after
        // rejoining, the second vein of 3 fires, which shows the cooldown left with the player.
        server.run("break Alex 0 10 0", "quit Alex", "tick 2");
        assertEquals("COAL_ORE", server.block(1, 10, 0));
        server.run("join Alex", "sneak Alex on", "hold Alex IRON_PICKAXE");
        assertEquals("[Alex] vein 3\n", server.run("break Alex 0 12 0", "tick"));
    }

    @Test
    void dyingDropsTheQueuedVeinButKeepsTheCooldown() {
        // Death also drops the queued blocks, but the next break within the 60 s cooldown prints
        // nothing and leaves coal at x 1.
        server.run("break Alex 0 10 0", "die Alex", "tick 2");
        assertEquals("COAL_ORE", server.block(1, 10, 0));
        assertEquals("", server.run("break Alex 0 12 0", "tick"));
        assertEquals("COAL_ORE", server.block(1, 12, 0));
    }

    @Test
    void feedbackFollowsTheConfiguredMode() {
        // The bypass lets all three breaks in this test mine despite the long cooldown.
        server.run("perm Alex lynxsurvival.bypass.cooldown true");
        assertEquals("[Alex] vein 3\n", server.run("break Alex 0 10 0", "tick"));
        TestServer.edit(dir, "config.yml", "settings.feedback", "ACTIONBAR");
        server.run("lst reload");
        // Action-bar messages show in the console with an "actionbar" tag after the name.
        assertEquals("[Alex actionbar] vein 3\n", server.run("break Alex 0 12 0", "tick"));
        TestServer.edit(dir, "config.yml", "settings.feedback", "NONE");
        server.run("lst reload", "fill 0 14 0 2 14 0 COAL_ORE");
        // With NONE there is no output at all, yet x 2 turning to air shows the vein itself still
        // ran.
        assertEquals("", server.run("break Alex 0 14 0", "tick"));
        assertEquals("AIR", server.block(2, 14, 0));
    }
}
