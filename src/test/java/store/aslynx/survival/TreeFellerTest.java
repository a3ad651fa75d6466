/*
 * Tests tree felling from a break of an oak's bottom log. The rest of the trunk goes on the next
 * tick with a count message, and leaves go only with include-leaves. A lone log or a leafless
 * column breaks alone, a pickaxe gets wrong-tool feedback, and max-logs caps the count.
 */
package store.aslynx.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tree Feller from a player's break of a tree's bottom log. */
class TreeFellerTest {
    @TempDir
    Path dir;
    private TestServer server;

    /** Alex sneaks with an iron axe beside an oak: six logs under a 5x5 canopy. */
    private void start(Object... configEdits) {
        // A zero cooldown keeps several breaks in one test from blocking each other.
        TestServer.edit(dir, "config.yml", "settings.feedback", "CHAT", "features.tree-feller.cooldown-ms", 0);
        // The second edit loads the file the first one saved, so per-test pairs are layered on
        // top.
        TestServer.edit(dir, "config.yml", configEdits);
        TestServer.edit(dir, "messages.yml", "feature.tree-feller.done", "tree {logs}",
                "feature.tree-feller.wrong-tool", "wrong tool");
        server = new TestServer(dir);
        // Leaves fill x and z 8..12 at y 68..70, a 5x5 block three high; the logs at (10, 10) for
        // y 64..69 are placed afterward and overwrite the leaves in that column, giving six logs.
        server.run("join Alex", "sneak Alex on", "hold Alex IRON_AXE",
                "fill 8 68 8 12 70 12 OAK_LEAVES", "fill 10 64 10 10 69 10 OAK_LOG");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void sneakingWithAnAxeFellsTheTrunkOverTheNextTicks() {
        start();
        server.run("break Alex 10 64 10");
        assertEquals("OAK_LOG", server.block(10, 69, 10));
        // The count of 6 includes the log Alex broke.
        assertEquals("[Alex] tree 6\n", server.run("tick"));
        assertEquals("AIR", server.block(10, 69, 10));
        assertEquals("OAK_LEAVES", server.block(9, 69, 10));
        // Felling six logs leaves 5 damage on the axe, one less than the count.
        assertEquals("Alex main hand: IRON_AXE x1 damage=5/250\n", server.run("inv Alex"));
    }

    @Test
    void includeLeavesAlsoClearsTheLeavesNearTheTrunk() {
        start("features.tree-feller.include-leaves", true);
        // Three ticks give the leaves time to go; the corner leaf at (8, 68, 8) and the top centre
        // both end up as air.
        assertEquals("[Alex] tree 6\n", server.run("break Alex 10 64 10", "tick 3"));
        assertEquals("AIR", server.block(8, 68, 8));
        assertEquals("AIR", server.block(10, 70, 10));
    }

    @Test
    void aLoneLogOrAColumnWithoutCanopyBreaksAlone() {
        start();
        server.run("setblock 20 64 20 OAK_LOG", "fill 30 64 30 30 66 30 OAK_LOG");
        // Neither break prints a message: the lone log goes because it was broken directly, while
        // the log above the column's base stays because no leaves are nearby.
        assertEquals("", server.run("break Alex 20 64 20", "break Alex 30 64 30", "tick 2"));
        assertEquals("AIR", server.block(20, 64, 20));
        assertEquals("OAK_LOG", server.block(30, 65, 30));
    }

    @Test
    void aPickaxeGetsWrongToolFeedback() {
        start();
        assertEquals("[Alex] wrong tool\n", server.run("hold Alex IRON_PICKAXE", "break Alex 10 64 10", "tick 2"));
        assertEquals("OAK_LOG", server.block(10, 65, 10));
    }

    @Test
    void maxLogsCapsTheCount() {
        start("features.tree-feller.max-logs", 3);
        // With a cap of 3 the logs at y 64, 65 and 66 go, and the one at 67 stays.
        assertEquals("[Alex] tree 3\n", server.run("break Alex 10 64 10", "tick 2"));
        assertEquals("AIR", server.block(10, 66, 10));
        assertEquals("OAK_LOG", server.block(10, 67, 10));
    }
}
