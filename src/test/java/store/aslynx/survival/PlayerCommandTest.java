/*
 * Covers /lst as players run it through "as <name>": per-player toggles and their storage in
 * players.yml across a restart, refusal of bad toggle input, the personal info line, permission
 * gates on help and admin subcommands, and tab completion. Each vein used here is a row of three
 * coal ores, so whether a vein fired shows in the middle block at x 1.
 */
package store.aslynx.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /lst as players use it: toggles kept in players.yml, info, help, permission gates, completion. */
class PlayerCommandTest {
    @TempDir
    Path dir;

    /**
     * Two separate rows at y 10 and y 12, so each player or each break gets its own vein.
     */
    private static final String[] VEINS = {"fill 0 10 0 2 10 0 COAL_ORE", "fill 0 12 0 2 12 0 COAL_ORE"};

    /**
     * Builds three lines per name, join then sneak then hold, so the join always comes before the
     * player is used; two names give six lines in that order.
     */
    private static String[] miners(String... names) {
        String[] lines = new String[names.length * 3];
        for (int i = 0; i < names.length; i++) {
            lines[3 * i] = "join " + names[i];
            lines[3 * i + 1] = "sneak " + names[i] + " on";
            lines[3 * i + 2] = "hold " + names[i] + " IRON_PICKAXE";
        }
        return lines;
    }

    @Test
    void toggleTurnsVeinMinerOffForThatPlayerOnlyAndSurvivesARestart() throws IOException {
        TestServer server = new TestServer(dir);
        server.run(miners("Alex", "Bob"));
        server.run(VEINS);
        assertEquals("[Alex] [LST] veinminer disabled.\n", server.run("as Alex lst toggle veinminer"));
        // Alex's break takes only the origin and leaves coal at x 1, while Bob's full row goes, so
        // the toggle holds for one player only.
        server.run("break Alex 0 10 0", "break Bob 0 12 0", "tick");
        assertEquals("COAL_ORE", server.block(1, 10, 0));
        assertEquals("AIR", server.block(1, 12, 0));
        server.stop();
        String players = Files.readString(dir.resolve("plugins/LynxSurvivalToolkit/players.yml"));
        // Compares from the first colon on, skipping whatever key comes before it, so the check
        // covers only the stored disabled list holding veinminer.
        assertEquals(":\n  disabled:\n  - veinminer\n", players.substring(players.indexOf(':')));

        try (TestServer restarted = new TestServer(dir)) {
            restarted.run(miners("Alex"));
            restarted.run(VEINS);
            // After the restart, Alex's disabled state is read back from players.yml, so the break
            // still leaves coal until Alex toggles the feature on again.
            restarted.run("break Alex 0 10 0", "tick");
            assertEquals("COAL_ORE", restarted.block(1, 10, 0));
            assertEquals("[Alex] [LST] veinminer enabled.\n", restarted.run("as Alex lst toggle veinminer"));
            restarted.run("break Alex 0 12 0", "tick");
            assertEquals("AIR", restarted.block(1, 12, 0));
        }
    }

    @Test
    void toggleRefusesBadInputGloballyOffFeaturesAndTheConsole() {
        // Auto-replant is turned off for the whole server, so toggling it has to be refused.
        TestServer.edit(dir, "config.yml", "features.auto-replant.enabled", false);
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alex");
            assertEquals("[Alex] [LST] Usage: /lst toggle <veinminer|treefeller|autoreplant>\n",
                    server.run("as Alex lst toggle"));
            assertEquals("[Alex] [LST] Unknown feature: nonsense\n", server.run("as Alex lst toggle nonsense"));
            // Mixed-case AutoReplant is still recognised and named in lower case, so feature names
            // are matched without regard to case.
            assertEquals("[Alex] [LST] autoreplant is disabled on this server.\n",
                    server.run("as Alex lst toggle AutoReplant"));
            assertEquals("[LST] Only players can use this.\n", server.run("lst toggle veinminer"));
            server.stop();
        }
        // File.length() gives 0 both for an empty file and for a missing one, so this proves only
        // that none of the refused toggles saved anything.
        assertEquals(0, dir.resolve("plugins/LynxSurvivalToolkit/players.yml").toFile().length());
    }

    @Test
    void infoAsAPlayerAddsTheirOwnFeatureLine() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alex", "as Alex lst toggle treefeller");
            String info = server.run("as Alex lst info");
            // lines() strips line ends, so the newline is added back before comparing with the
            // expected line.
            assertEquals("[Alex] You: vein-miner=yes tree-feller=no auto-replant=yes\n",
                    info.lines().filter(line -> line.contains("You:")).findFirst().orElse("") + "\n");
            // With no crossplay plugins loaded, info shows no Platform line.
            assertFalse(info.contains("Platform"));
        }
    }

    @Test
    void helpAndAdminSubcommandsFollowPermissions() {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alex");
            assertEquals("[Alex] Lynx Survival Toolkit\n[Alex] /lst info - show status\n"
                    + "[Alex] /lst toggle <feature> - turn a feature on or off for you\n", server.run("as Alex lst help"));
            String denied = "[Alex] [LST] You do not have permission to do that.\n";
            // With default permissions all three admin subcommands give the same refusal.
            assertEquals(denied.repeat(3), server.run("as Alex lst reload", "as Alex lst debug", "as Alex lst selftest"));
            server.run("perm Alex lynxsurvival.reload true");
            assertEquals("[Alex] [LST] Configuration reloaded (0 warnings).\n", server.run("as Alex lst reload"));
            // Takes the last line of help; once reload is granted, help ends with the reload line.
            assertEquals("[Alex] /lst reload - reload config.yml and messages.yml",
                    server.run("as Alex lst help").lines().reduce((first, last) -> last).orElse(""));
            // With lynxsurvival.use revoked, even help and info are refused.
            server.run("perm Alex lynxsurvival.use false");
            assertEquals(denied.repeat(2), server.run("as Alex lst help", "as Alex lst info"));
        }
    }

    @Test
    void tabCompletionOffersSubcommandsThenFeatures() {
        try (TestServer server = new TestServer(dir)) {
            // Completion lists selftest even though help hides it without the property; "TO"
            // matching toggle shows that prefixes are compared without regard to case.
            assertEquals("help info toggle reload debug selftest\n", server.run("complete lst"));
            assertEquals("toggle\n", server.run("complete lst TO"));
            assertEquals("veinminer treefeller autoreplant\n", server.run("complete lst toggle "));
            assertEquals("treefeller\n", server.run("complete lst toggle T"));
            // A finished feature word followed by a space offers nothing, so the output is an
            // empty line.
            assertEquals("\n", server.run("complete lst toggle veinminer "));
        }
    }
}
