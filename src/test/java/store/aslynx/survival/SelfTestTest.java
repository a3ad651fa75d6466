/*
 * Checks that the self-test runs at start and again from /lst selftest only when the lynx.selftest
 * system property is true, and that help then lists selftest. The property applies to the whole
 * JVM, so the finally block clears it to keep later tests in the same JVM from seeing it.
 */
package store.aslynx.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The self-test, at start and from /lst selftest, behind -Dlynx.selftest=true. */
class SelfTestTest {
    @TempDir
    Path dir;

    @Test
    void withThePropertyItRunsAtStartAndOnCommandAndPasses() {
        // Set before the server is constructed, because the first self-test run happens during
        // start and is read from the start log.
        System.setProperty("lynx.selftest", "true");
        try (TestServer server = new TestServer(dir)) {
            String log = server.started();
            assertTrue(log.contains("[SELFTEST spruce] isTrunk=true found=9(expect 9) broke=8(expect 8)"), log);
            assertTrue(log.contains("[SELFTEST ore] ANCIENT_DEBRIS -> itemCount=1"), log);
            assertTrue(log.contains("DIAMOND_ORE + Silk Touch -> items=1(silky=true) xp=0(expect 0)"), log);
            assertTrue(log.contains("[SELFTEST crop] all MVP crops detected mature -> PASSED"), log);
            assertTrue(log.contains("[SELFTEST] Finished: PASSED"), log);
            String command = server.run("lst selftest");
            // The command output holds the self-test's own finished line, followed by the
            // command's pass reply.
            assertTrue(command.endsWith("[SELFTEST] Finished: PASSED\n[LST] Self-test passed.\n"), command);
            assertTrue(server.run("lst help").endsWith("/lst selftest - run the self-test\n"));
        } finally {
            System.clearProperty("lynx.selftest");
        }
    }

    @Test
    void withoutThePropertyTheCommandNamesIt() {
        // Without the property the command refuses and names the exact flag needed.
        try (TestServer server = new TestServer(dir)) {
            assertEquals("[LST] Self-test is disabled; start the server with -Dlynx.selftest=true.\n",
                    server.run("lst selftest"));
        }
    }
}
