/*
 * Bootstraps the plugin. onEnable builds the shared services in a fixed order, registers the three
 * feature listeners and this class's own quit and death handlers, binds /lst, and logs a summary.
 * The services are kept in fields and handed out through accessors, so listeners and the command
 * reach configuration, messages, toggles, cooldowns, protection, the operation queue and identity
 * through this one instance. How player feedback is delivered and whether debug is on are also
 * decided here. onDisable cancels outstanding operations and saves the toggle store.
 */
package store.aslynx.survival;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import store.aslynx.survival.command.ToolkitCommand;
import store.aslynx.survival.config.ConfigManager;
import store.aslynx.survival.config.FeedbackMode;
import store.aslynx.survival.config.Messages;
import store.aslynx.survival.config.PlayerToggleStore;
import store.aslynx.survival.config.PluginSettings;
import store.aslynx.survival.diag.SelfTest;
import store.aslynx.survival.feature.autoreplant.AutoReplantListener;
import store.aslynx.survival.feature.autoreplant.AutoReplantService;
import store.aslynx.survival.feature.treefeller.TreeFellerListener;
import store.aslynx.survival.feature.treefeller.TreeFellerService;
import store.aslynx.survival.feature.veinminer.VeinMinerListener;
import store.aslynx.survival.feature.veinminer.VeinMinerService;
import store.aslynx.survival.operation.OperationQueue;
import store.aslynx.survival.protection.ProtectionService;
import store.aslynx.survival.util.CooldownManager;
import store.aslynx.survival.util.PlayerIdentity;

/**
 * Plugin entry point.
 * The plugin wires together all services, loads configuration, registers features
 * and exposes the {@code /lst} command.
 */
public final class LynxSurvivalToolkit extends JavaPlugin implements Listener {

    /**
     * These fields are assigned only in onEnable and stay null until it runs, which is why
     * onDisable checks the two it uses.
     */
    private ConfigManager configManager;
    private Messages messages;
    private PlayerToggleStore toggles;
    private CooldownManager cooldowns;
    private ProtectionService protection;
    private OperationQueue operationQueue;
    private PlayerIdentity identity;

    /** Per-session debug flag flipped by {@code /lst debug}; OR-ed with the configured debug setting. */
    private boolean debugEnabled;

    @Override
    public void onEnable() {
        // Configuration is loaded before ProtectionService, which receives the manager, and before
        // logStartupSummary reads its settings.
        this.configManager = new ConfigManager(this);
        this.configManager.load();
        this.messages = new Messages(this);
        this.messages.load();
        this.toggles = new PlayerToggleStore(this);
        this.toggles.load();
        this.cooldowns = new CooldownManager();
        this.protection = new ProtectionService(this, configManager);
        this.operationQueue = new OperationQueue(this);
        this.identity = new PlayerIdentity(this);

        // Runs after every field above is assigned, so services built here can use the accessors
        // without seeing null.
        registerFeatures();
        getServer().getPluginManager().registerEvents(this, this);

        final ToolkitCommand command = new ToolkitCommand(this);
        // getCommand returns null when plugin.yml does not declare lst; the plugin then keeps
        // running with its listeners but no command.
        if (getCommand("lst") != null) {
            getCommand("lst").setExecutor(command);
            getCommand("lst").setTabCompleter(command);
        } else {
            getLogger().severe("Command /lst is not registered in plugin.yml");
        }

        logStartupSummary();
    }

    @Override
    public void onDisable() {
        // If onEnable threw before these fields were assigned they are still null, so each is
        // checked before use.
        if (operationQueue != null) {
            operationQueue.cancelAll();
        }
        if (toggles != null) {
            toggles.save();
        }
        getLogger().info("Lynx Survival Toolkit disabled.");
    }

    /**
     * Each listener gets its own service instance built with this plugin, and none of them is kept
     * in a field.
     */
    private void registerFeatures() {
        getServer().getPluginManager().registerEvents(
                new VeinMinerListener(new VeinMinerService(this)), this);
        getServer().getPluginManager().registerEvents(
                new TreeFellerListener(new TreeFellerService(this)), this);
        getServer().getPluginManager().registerEvents(
                new AutoReplantListener(new AutoReplantService(this)), this);
    }

    private void logStartupSummary() {
        final PluginSettings settings = configManager.settings();
        getLogger().info("Features: "
                + "vein-miner=" + state(settings.veinMiner().enabled()) + " "
                + "tree-feller=" + state(settings.treeFeller().enabled()) + " "
                + "auto-replant=" + state(settings.autoReplant().enabled()));
        getLogger().info("Crossplay: Geyser=" + identity.isCrossplayEnabled()
                + " Floodgate=" + identity.isFloodgateAvailable());
        if (!settings.warnings().isEmpty()) {
            getLogger().warning("Configuration has " + settings.warnings().size()
                    + " warnings; see logs above or run /lst reload");
        }
        // Self-test is opt-in (start the server with -Dlynx.selftest=true).
        if (Boolean.parseBoolean(System.getProperty("lynx.selftest", "false"))) {
            SelfTest.run(this);
        }
    }

    private static String state(boolean enabled) {
        return enabled ? "on" : "off";
    }

    /**
     * MONITOR handlers run after every other priority. Quitting passes the UUID to both the
     * operation queue and the cooldown manager.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        operationQueue.cancel(event.getPlayer().getUniqueId());
        cooldowns.clear(event.getPlayer().getUniqueId());
    }

    /**
     * Death cancels the queued operation only; unlike onQuit, cooldowns are left in place.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(final PlayerDeathEvent event) {
        final Player player = event.getEntity();
        operationQueue.cancel(player.getUniqueId());
    }

    /** Sends feedback according to the configured feedback mode. */
    public void feedback(final Player player, final Component message) {
        // A null message returns before the mode is read, so nothing is sent in any mode.
        if (message == null) {
            return;
        }
        final FeedbackMode mode = configManager.settings().feedback();
        // The default branch covers any FeedbackMode constant not listed here and falls back to
        // the action bar.
        switch (mode) {
            case ACTIONBAR -> player.sendActionBar(message);
            case CHAT      -> player.sendMessage(message);
            case NONE      -> { /* suppressed */ }
            default        -> player.sendActionBar(message);
        }
    }

    /** Hot-reloads config + messages, used by {@code /lst reload}. */
    public void reloadEverything() {
        // Config is reloaded before messages. Any RuntimeException from either propagates to the
        // caller, and the session debug flag is left as it was.
        configManager.reload();
        messages.load();
    }

    // Accessors used by services.
    public ConfigManager configManager() { return configManager; }
    public Messages messages() { return messages; }
    public PlayerToggleStore toggles() { return toggles; }
    public CooldownManager cooldowns() { return cooldowns; }
    public ProtectionService protection() { return protection; }
    public OperationQueue operationQueue() { return operationQueue; }
    public PlayerIdentity identity() { return identity; }

    public boolean isDebug() {
        // The session flag can only add debug on top of config. With debug true in config this
        // returns true whatever the flag is, so /lst debug cannot turn it off; with config false,
        // one toggle makes it true.
        return debugEnabled || configManager.settings().debug();
    }

    public boolean toggleDebug() {
        // Returns the new session value rather than isDebug(), so it can report false while the
        // config setting keeps isDebug() true.
        debugEnabled = !debugEnabled;
        return debugEnabled;
    }
}
