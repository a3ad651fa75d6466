/*
 * Runs vein mining end to end from a console break through the listener, the service and the
 * queue, checking what breaks on which tick, the done count, tool wear and dropped items. The
 * start helper writes chat feedback, a zero cooldown and short templates, then per-test config
 * pairs, and joins Alex sneaking with an iron pickaxe. Some assertions read the world directly
 * through Bukkit, which the in-process server answers.
 */
package store.aslynx.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vein Miner from a player's break, through the listener, the service and the queue. */
class VeinMinerTest {
    @TempDir
    Path dir;
    private TestServer server;

    /** Alex sneaks with an iron pickaxe; feedback goes to chat; no cooldown unless asked. */
    private TestServer start(Object... configEdits) {
        // A zero cooldown lets one test mine several veins; the cooldown test overrides it through
        // configEdits.
        TestServer.edit(dir, "config.yml", "settings.feedback", "CHAT", "features.vein-miner.cooldown-ms", 0);
        TestServer.edit(dir, "config.yml", configEdits);
        TestServer.edit(dir, "messages.yml", "feature.vein-miner.done", "vein {blocks}",
                "feature.vein-miner.wrong-tool", "wrong tool", "feature.queue-full", "queue full",
                "feature.tool-broken", "tool broke");
        server = new TestServer(dir);
        server.run("join Alex", "sneak Alex on", "hold Alex IRON_PICKAXE");
        return server;
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void sneakingWithPickaxeBreaksTheVeinOverTheNextTicks() {
        start();
        // Three iron ores in a row plus a deepslate iron at x 3 touching them, with coal above the
        // origin: the vein takes both iron kinds (4 blocks) but not the coal.
        server.run("fill 0 10 0 2 10 0 IRON_ORE", "setblock 3 10 0 DEEPSLATE_IRON_ORE", "setblock 0 11 0 COAL_ORE");
        // The break itself prints nothing and removes only the origin; the rest waits for the
        // tick.
        assertEquals("", server.run("break Alex 0 10 0"));
        assertEquals("AIR", server.block(0, 10, 0));
        assertEquals("IRON_ORE", server.block(1, 10, 0));
        assertEquals("[Alex] vein 4\n", server.run("tick"));
        assertEquals("AIR", server.block(2, 10, 0));
        assertEquals("AIR", server.block(3, 10, 0));
        assertEquals("COAL_ORE", server.block(0, 11, 0));
        // A vein of 4 leaves 3 damage on the pickaxe.
        assertEquals("Alex main hand: IRON_PICKAXE x1 damage=3/250\n", server.run("inv Alex"));
        World world = Bukkit.getWorlds().get(0);
        int rawIron = 0;
        // getNearbyEntities takes half extents, so the box around (2, 10, 0) spans x -1..5 and
        // covers every mined spot; each raw iron item entity counts once.
        for (Entity entity : world.getNearbyEntities(new Location(world, 2, 10, 0), 3, 1, 1)) {
            if (entity instanceof Item item && item.getItemStack().getType() == Material.RAW_IRON) {
                rawIron++;
            }
        }
        // Four drops, one per ore, deepslate included.
        assertEquals(4, rawIron);
    }

    @Test
    void withoutSneakingOnlyTheBrokenBlockGoes() {
        start();
        // With sneaking off, only the broken block goes.
        server.run("fill 0 10 0 2 10 0 IRON_ORE", "sneak Alex off", "break Alex 0 10 0", "tick 2");
        assertEquals("IRON_ORE", server.block(1, 10, 0));
    }

    @Test
    void anAxeGetsWrongToolFeedbackAndNothingMore() {
        start();
        server.run("fill 0 10 0 2 10 0 IRON_ORE", "hold Alex IRON_AXE");
        assertEquals("[Alex] wrong tool\n", server.run("break Alex 0 10 0", "tick 2"));
        assertEquals("IRON_ORE", server.block(1, 10, 0));
    }

    @Test
    void maxBlocksCapsTheVeinOriginIncluded() {
        start("features.vein-miner.max-blocks", 3);
        // Five coal ores in a row with a cap of 3: x 0..2 go and x 3 stays, so the origin counts
        // toward the cap.
        server.run("fill 0 10 0 4 10 0 COAL_ORE", "break Alex 0 10 0");
        assertEquals("[Alex] vein 3\n", server.run("tick 2"));
        assertEquals("AIR", server.block(2, 10, 0));
        assertEquals("COAL_ORE", server.block(3, 10, 0));
    }

    @Test
    void aSecondBreakWithinTheCooldownDoesNothingUnlessBypassed() {
        start("features.vein-miner.cooldown-ms", 60_000);
        server.run("fill 0 10 0 1 10 0 COAL_ORE", "fill 0 12 0 1 12 0 COAL_ORE", "fill 0 14 0 1 14 0 COAL_ORE");
        assertEquals("[Alex] vein 2\n", server.run("break Alex 0 10 0", "tick"));
        // Within the 60 s cooldown the second break prints nothing and x 1 keeps its coal.
        assertEquals("", server.run("break Alex 0 12 0", "tick"));
        assertEquals("COAL_ORE", server.block(1, 12, 0));
        server.run("perm Alex lynxsurvival.bypass.cooldown true");
        assertEquals("[Alex] vein 2\n", server.run("break Alex 0 14 0", "tick"));
    }

    @Test
    void moreBatchesThanThePlayerMayQueueAreRefused() {
        start();
        server.run("fill 0 10 0 1 10 0 COAL_ORE", "fill 0 12 0 1 12 0 COAL_ORE", "fill 0 14 0 1 14 0 COAL_ORE");
        // All three breaks come before any tick; only the third is refused, so a player may hold
        // two queued batches at once.
        assertEquals("[Alex] queue full\n", server.run("break Alex 0 10 0", "break Alex 0 12 0", "break Alex 0 14 0"));
        server.run("tick");
        assertEquals("COAL_ORE", server.block(1, 14, 0));
        assertEquals("AIR", server.block(1, 12, 0));
    }

    @Test
    void blocksInsideAProtectedAreaStay() {
        start();
        // Protection covers x 2..3, so the vein stops at x 1; a direct break of x 3 is refused
        // too, leaving coal and no message.
        server.run("fill 0 10 0 3 10 0 COAL_ORE", "protect 2 10 0 3 10 0", "break Alex 0 10 0", "tick 2");
        assertEquals("AIR", server.block(1, 10, 0));
        assertEquals("COAL_ORE", server.block(2, 10, 0));
        assertEquals("", server.run("break Alex 3 10 0"));
        assertEquals("COAL_ORE", server.block(3, 10, 0));
    }

    @Test
    void aPickaxeThatBreaksMidVeinStopsTheRest() {
        start("features.vein-miner.max-blocks", 64);
        // A 6 by 7 field gives 42 coal ores, under the cap of 64, so only the golden pickaxe
        // breaking can end the vein early.
        server.run("hold Alex GOLDEN_PICKAXE", "fill 0 10 0 5 10 6 COAL_ORE", "break Alex 0 10 0");
        // The tool-broken message comes first, then the done message with the 33 blocks actually
        // mined.
        assertEquals("[Alex] tool broke\n[Alex] vein 33\n", server.run("tick 3"));
        assertEquals("Alex main hand: AIR x0\n", server.run("inv Alex"));
        World world = Bukkit.getWorlds().get(0);
        int left = 0;
        for (int x = 0; x <= 5; x++) {
            for (int z = 0; z <= 6; z++) {
                left += world.getBlockAt(x, 10, z).getType() == Material.COAL_ORE ? 1 : 0;
            }
        }
        // 42 ores minus the 33 mined leaves 9 unbroken.
        assertEquals(42 - 33, left);
    }
}
