/*
 * Drives auto-replant end to end through console lines and checks the resulting block states, chat
 * output and inventory. Each test gets a fresh server with Alex online and farmland at x 0 and x
 * 2, so crops set at y 64 stand on tilled soil unless a test places other soil underneath. Chat
 * feedback with a one-placeholder template lets a replant be matched as one exact output line.
 */
package store.aslynx.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Auto Replant after a player harvests a crop. */
class AutoReplantTest {
    @TempDir
    Path dir;
    private TestServer server;

    @BeforeEach
    void start() {
        // Chat mode is what makes the replant message appear in the console output as a "[Alex]
        // ..." line.
        TestServer.edit(dir, "config.yml", "settings.feedback", "CHAT");
        TestServer.edit(dir, "messages.yml", "feature.auto-replant.done", "replanted {crop}");
        server = new TestServer(dir);
        server.run("join Alex", "setblock 0 63 0 FARMLAND", "setblock 2 63 0 FARMLAND");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void aMatureCropIsReplantedAfterATickWithOneSeed() {
        // Three seeds go in first so the later inventory check can show exactly one being used,
        // leaving two.
        server.run("give Alex WHEAT_SEEDS 3", "setblock 0 64 0 WHEAT 7", "break Alex 0 64 0");
        assertEquals("AIR", server.block(0, 64, 0));
        // The harvested crop stays air until the next tick, and the replant happens on that tick
        // with {crop} filled by the block type, WHEAT.
        assertEquals("[Alex] replanted WHEAT\n", server.run("tick"));
        assertEquals("WHEAT age=0", server.block(0, 64, 0));
        assertEquals("Alex main hand: WHEAT_SEEDS x2\n", server.run("inv Alex"));
    }

    @Test
    void anUnripeCropIsNotReplanted() {
        // Age 6 is one short of the mature age 7 used elsewhere, so even after two ticks the spot
        // stays air.
        server.run("give Alex WHEAT_SEEDS 3", "setblock 0 64 0 WHEAT 6", "break Alex 0 64 0", "tick 2");
        assertEquals("AIR", server.block(0, 64, 0));
    }

    @Test
    void withoutASeedItRetriesOnlyWithinTheWindow() {
        // Neither break has a carrot to plant: x 0 then waits 25 ticks, while x 2 waits only 3
        // ticks before a carrot arrives and 2 more pass, so the retry window is longer than 5
        // ticks but shorter than 25.
        server.run("setblock 0 64 0 CARROTS 7", "break Alex 0 64 0", "tick 25");
        server.run("setblock 2 64 0 CARROTS 7", "break Alex 2 64 0", "tick 3");
        assertEquals("[Alex] replanted CARROTS\n", server.run("give Alex CARROT 1", "tick 2"));
        assertEquals("CARROTS age=0", server.block(2, 64, 0));
        assertEquals("AIR", server.block(0, 64, 0));
        // The single carrot went to x 2, so the main hand ends empty and x 0 was not replanted.
        assertEquals("Alex main hand: AIR x0\n", server.run("inv Alex"));
    }

    @Test
    void creativePlayersReplantWithoutASeed() {
        // No seed is given here, yet the crop returns, because creative mode skips the seed.
        server.run("gamemode Alex creative", "setblock 0 64 0 POTATOES 7", "break Alex 0 64 0", "tick");
        assertEquals("POTATOES age=0", server.block(0, 64, 0));
    }

    @Test
    void eachCropNeedsItsOwnSoil() {
        // Wart on soul sand comes back at age 0 although only age 3 was set, while mature wheat on
        // plain dirt stays air even with seeds held.
        server.run("give Alex NETHER_WART 2", "give Alex WHEAT_SEEDS 2", "setblock 4 63 0 SOUL_SAND",
                "setblock 4 64 0 NETHER_WART 3", "setblock 6 63 0 DIRT", "setblock 6 64 0 WHEAT 7",
                "break Alex 4 64 0", "break Alex 6 64 0", "tick 3");
        assertEquals("NETHER_WART age=0", server.block(4, 64, 0));
        assertEquals("AIR", server.block(6, 64, 0));
    }
}
