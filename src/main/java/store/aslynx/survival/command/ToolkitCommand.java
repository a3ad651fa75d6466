/*
 * Handles the /lst command and its tab completion. onCommand matches the first argument
 * case-insensitively and routes it to one handler per subcommand. Each handler checks its own
 * permission, reads state through the plugin's accessors, and replies with keys from the plugin's
 * Messages. toggle is the only path that changes per-player state, and only after the sender,
 * permission, argument and global feature checks all pass; reload and debug change plugin-wide
 * state. Every handler returns true except selftest, which returns the test result.
 */
package store.aslynx.survival.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import store.aslynx.survival.LynxSurvivalToolkit;
import store.aslynx.survival.config.PluginSettings;
import store.aslynx.survival.diag.SelfTest;
import store.aslynx.survival.feature.FeatureType;

public final class ToolkitCommand implements CommandExecutor, TabCompleter {
    /**
     * Offered by tab completion to every sender regardless of permission; selftest is listed even
     * when the system property is off.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "info", "toggle", "reload", "debug", "selftest");
    private final LynxSurvivalToolkit plugin;

    public ToolkitCommand(final LynxSurvivalToolkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // help is matched before the switch, so a bare /lst and /lst help both reach the help
        // handler.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            return help(sender);
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "info" -> info(sender);
            case "toggle" -> toggle(sender, args);
            case "reload" -> reload(sender);
            case "debug" -> debug(sender);
            case "selftest" -> selftest(sender);
            // The unknown input is echoed back as typed, not lowercased.
            default -> { sender.sendMessage(plugin.messages().prefixed("command.unknown-subcommand", Map.of("input", args[0]))); yield true; }
        };
    }

    private boolean help(final CommandSender sender) {
        // The header, info and toggle lines need lynxsurvival.use. The reload and debug lines also
        // need their own node or admin. The selftest line needs admin plus the lynx.selftest
        // property, the same gate that selftest applies.
        if (!sender.hasPermission("lynxsurvival.use")) {
            sender.sendMessage(plugin.messages().prefixed("command.no-permission"));
            return true;
        }
        sender.sendMessage(plugin.messages().get("command.help.header"));
        sender.sendMessage(plugin.messages().get("command.help.info"));
        sender.sendMessage(plugin.messages().get("command.help.toggle"));
        if (hasAdminPermission(sender, "lynxsurvival.reload")) sender.sendMessage(plugin.messages().get("command.help.reload"));
        if (hasAdminPermission(sender, "lynxsurvival.debug")) sender.sendMessage(plugin.messages().get("command.help.debug"));
        if (hasAdminPermission(sender, "lynxsurvival.admin") && Boolean.parseBoolean(System.getProperty("lynx.selftest", "false"))) {
            sender.sendMessage(plugin.messages().get("command.help.selftest"));
        }
        return true;
    }

    /**
     * lynxsurvival.admin passes for any node given here; otherwise that specific node is required.
     */
    private boolean hasAdminPermission(final CommandSender sender, final String nodePermission) {
        return sender.hasPermission("lynxsurvival.admin") || sender.hasPermission(nodePermission);
    }

    private boolean info(final CommandSender sender) {
        if (!sender.hasPermission("lynxsurvival.use")) {
            sender.sendMessage(plugin.messages().prefixed("command.no-permission"));
            return true;
        }
        final PluginSettings settings = plugin.configManager().settings();
        sender.sendMessage(plugin.messages().get("command.info.header", Map.of(
                "version", plugin.getPluginMeta().getVersion())));
        sender.sendMessage(plugin.messages().get("command.info.features", Map.of(
                "veinminer", state(settings.veinMiner().enabled()),
                "treefeller", state(settings.treeFeller().enabled()),
                "autoreplant", state(settings.autoReplant().enabled()))));
        sender.sendMessage(plugin.messages().get("command.info.crossplay", Map.of(
                "geyser", yesNo(plugin.identity().isCrossplayEnabled()),
                "floodgate", yesNo(plugin.identity().isFloodgateAvailable()))));
        // Per-player toggle lines go only to players, so console sees just the global lines. The
        // platform line is shown only when Floodgate is available.
        if (sender instanceof Player player) {
            sender.sendMessage(plugin.messages().get("command.info.player", Map.of(
                    "veinminer", yesNo(plugin.toggles().isEnabled(player.getUniqueId(), FeatureType.VEIN_MINER)),
                    "treefeller", yesNo(plugin.toggles().isEnabled(player.getUniqueId(), FeatureType.TREE_FELLER)),
                    "autoreplant", yesNo(plugin.toggles().isEnabled(player.getUniqueId(), FeatureType.AUTO_REPLANT)))));
            if (plugin.identity().isFloodgateAvailable()) {
                sender.sendMessage(plugin.messages().get("command.info.platform", Map.of(
                        "platform", plugin.identity().isBedrock(player) ? "Bedrock" : "Java")));
            }
        }
        sender.sendMessage(plugin.messages().get("command.info.queue", Map.of(
                "pending", String.valueOf(plugin.operationQueue().pendingPlayers().size()),
                "broken", String.valueOf(plugin.operationQueue().brokenBlocksTotal()))));
        sender.sendMessage(plugin.messages().get("command.info.debug", Map.of("debug", yesNo(plugin.isDebug()))));
        return true;
    }

    private boolean reload(final CommandSender sender) {
        if (!hasAdminPermission(sender, "lynxsurvival.reload")) {
            sender.sendMessage(plugin.messages().prefixed("command.no-permission"));
            return true;
        }
        // Only RuntimeException is caught. The error is logged and shown to the sender, and the
        // success message with its warning count is skipped.
        try {
            plugin.reloadEverything();
        } catch (final RuntimeException exception) {
            plugin.getLogger().severe("[Reload] Failed to reload configuration: " + exception.getMessage());
            // String.valueOf turns a null exception message into the text null, because Map.of
            // throws NullPointerException on a null value.
            sender.sendMessage(plugin.messages().prefixed("command.reload-failed", Map.of("error", String.valueOf(exception.getMessage()))));
            return true;
        }
        // Read after reloading, so the count reflects the newly loaded settings.
        final int warnings = plugin.configManager().settings().warnings().size();
        sender.sendMessage(plugin.messages().prefixed("command.reload-success", Map.of("warnings", String.valueOf(warnings))));
        return true;
    }

    private boolean debug(final CommandSender sender) {
        if (!hasAdminPermission(sender, "lynxsurvival.debug")) {
            sender.sendMessage(plugin.messages().prefixed("command.no-permission"));
            return true;
        }
        // The reply reflects only the session flag. With debug on in config, debug-off can be
        // reported while isDebug() is still true.
        final boolean state = plugin.toggleDebug();
        sender.sendMessage(plugin.messages().prefixed(state ? "command.debug-on" : "command.debug-off"));
        return true;
    }

    /**
     * Checks run in this order so each failure gets its own message: console sender, missing
     * lynxsurvival.use, no feature argument, unknown name, then feature disabled globally.
     */
    private boolean toggle(final CommandSender sender, final String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().prefixed("command.player-only"));
            return true;
        }
        if (!player.hasPermission("lynxsurvival.use")) {
            sender.sendMessage(plugin.messages().prefixed("command.no-permission"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.messages().prefixed("command.toggle-usage"));
            return true;
        }
        final FeatureType feature = FeatureType.fromCommandName(args[1]);
        if (feature == null) {
            player.sendMessage(plugin.messages().prefixed("command.unknown-feature", Map.of("input", args[1])));
            return true;
        }
        // A globally disabled feature is refused before toggle runs, so the player's stored
        // setting is left unchanged.
        if (!isEnabledGlobally(feature)) {
            player.sendMessage(plugin.messages().prefixed("command.feature-disabled-global", Map.of("feature", feature.commandName())));
            return true;
        }
        // The returned boolean selects the enabled or disabled reply.
        final boolean enabled = plugin.toggles().toggle(player.getUniqueId(), feature);
        player.sendMessage(plugin.messages().prefixed(enabled ? "command.toggle-enabled" : "command.toggle-disabled",
                Map.of("feature", feature.commandName())));
        return true;
    }

    private boolean isEnabledGlobally(final FeatureType feature) {
        final PluginSettings settings = plugin.configManager().settings();
        // The switch expression has no default, so adding a FeatureType constant without a case
        // here fails to compile.
        return switch (feature) {
            case VEIN_MINER -> settings.veinMiner().enabled();
            case TREE_FELLER -> settings.treeFeller().enabled();
            case AUTO_REPLANT -> settings.autoReplant().enabled();
        };
    }

    private boolean selftest(final CommandSender sender) {
        // Unlike reload and debug, only lynxsurvival.admin itself is accepted here.
        if (!sender.hasPermission("lynxsurvival.admin")) {
            sender.sendMessage(plugin.messages().prefixed("command.no-permission"));
            return true;
        }
        if (!Boolean.parseBoolean(System.getProperty("lynx.selftest", "false"))) {
            sender.sendMessage(plugin.messages().prefixed("command.selftest-disabled", Map.of("prop", "lynx.selftest=true")));
            return true;
        }
        // Returning false when the test fails also makes Bukkit print the command's usage from
        // plugin.yml.
        final boolean ok = SelfTest.run(plugin);
        sender.sendMessage(plugin.messages().prefixed(ok ? "command.selftest-ok" : "command.selftest-fail"));
        return ok;
    }

    /**
     * Uses the same on/off wording as the plugin's startup log; yesNo is used for the crossplay,
     * per-player and debug lines.
     */
    private static String state(final boolean enabled) { return enabled ? "on" : "off"; }
    private static String yesNo(final boolean value) { return value ? "yes" : "no"; }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        // Only the first argument, and the feature name after toggle, are completed; every other
        // position gets an empty list.
        if (args.length == 1) return filter(SUBCOMMANDS, args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            final List<String> names = new ArrayList<>();
            for (final FeatureType feature : FeatureType.values()) names.add(feature.commandName());
            return filter(names, args[1]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps options in their original order and casing. For
     * example, prefix T keeps toggle, and an empty prefix keeps every option.
     */
    private static List<String> filter(final List<String> options, final String prefix) {
        final List<String> result = new ArrayList<>();
        final String lower = prefix.toLowerCase(Locale.ROOT);
        for (final String option : options) if (option.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(option);
        return result;
    }
}
