/*
 * Turns config.yml into a PluginSettings snapshot. load and reload run the same chain: the plugin
 * re-reads the file, migrate upgrades an older schema in memory and writes it back, and parse
 * reads every key with a default. While parsing it clamps numbers, matches enum names and material
 * lists, and records a warning for each value it replaces. The result goes into a volatile field
 * that settings() returns, and calling settings() before the first load throws. Bad values never
 * stop parsing; each becomes a clamped, default or first-constant value instead.
 */
package store.aslynx.survival.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

import store.aslynx.survival.LynxSurvivalToolkit;

/**
 * Loads, parses, validates, and migrates {@code config.yml} into immutable
 * {@link PluginSettings} objects.
 *
 * <p>Validation is forgiving: invalid values are reported as warnings, replaced with safe
 * defaults, and never abort startup or crash the server.
 */
public final class ConfigManager {

    private static final String LOG_PREFIX = "[Config] ";

    /**
     * Current schema version of {@code config.yml}. Only known factory defaults are ever
     * auto-migrated — user-chosen values are left untouched.
     */
    private static final int CONFIG_VERSION = 2;

    private static final String VERSION_PATH = "config-version";

    private final LynxSurvivalToolkit plugin;
    /**
     * Null until load or reload finishes; volatile so a thread calling settings() sees the whole
     * snapshot published by the last parse.
     */
    private volatile PluginSettings settings = null;

    public ConfigManager(LynxSurvivalToolkit plugin) {
        this.plugin = plugin;
    }

    /** Saves the default config if missing, migrates older versions, and parses it. */
    public void load() {
        // saveDefaultConfig writes the bundled file only when none exists, so the reload that
        // follows reads either the owner's file or the fresh copy of the default.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        // Migration must run before parse so the snapshot is built from the upgraded values rather
        // than the old factory defaults.
        migrate(plugin.getConfig());
        this.settings = parse(plugin.getConfig());
        // Warnings collected during parsing are logged once here, each with the [Config] prefix.
        for (String warning : this.settings.warnings()) {
            plugin.getLogger().warning(LOG_PREFIX + warning);
        }
    }

    /** Reloads the file from disk and reparses it (including migrations). */
    public void reload() {
        // Unlike load, this does not copy a missing default file and does not log the parse
        // warnings; they stay available through settings().warnings().
        plugin.reloadConfig();
        migrate(plugin.getConfig());
        this.settings = parse(plugin.getConfig());
    }

    // ---------------------------------------------------------------------
    // Migration
    // ---------------------------------------------------------------------

    /**
     * Upgrades older schemas in place: only factory defaults that shipped in earlier
     * versions are replaced; any value the server owner chose differently is preserved.
     * The migrated file is written back to disk, with a log message documenting changes.
     */
    private void migrate(FileConfiguration config) {
        // A file without config-version is treated as version 1, so configs written before the key
        // existed are migrated.
        int version = config.getInt(VERSION_PATH, 1);
        if (version >= CONFIG_VERSION) {
            return;
        }

        List<String> changes = new ArrayList<>();
        // Each step runs only for files older than its target version; a version 1 file runs
        // migrateToVersion2.
        if (version < 2) {
            migrateToVersion2(config, changes);
        }
        // The version is raised even when no value matched an old default, so the file is not
        // checked again on the next load.
        config.set(VERSION_PATH, CONFIG_VERSION);
        changes.add("config-version -> " + CONFIG_VERSION);

        // This is reached only when the version was below CONFIG_VERSION, and the file is saved
        // even if only the version number changed.
        File file = new File(plugin.getDataFolder(), "config.yml");
        try {
            config.save(file);
            plugin.getLogger().info(LOG_PREFIX + "Migrated config.yml to version " + CONFIG_VERSION
                    + " (" + String.join("; ", changes) + ")");
        } catch (IOException exception) {
            // Migration still applies in memory for this run; report, never crash.
            plugin.getLogger().warning(LOG_PREFIX + "Could not save the migrated config.yml: "
                    + exception.getMessage() + " (defaults are still used at runtime)");
        }
    }

    /**
     * Version 1 -> 2: replaces the shipped v1 defaults for feedback mode, search nodes,
     * tree-feller max logs, and the per-use cooldowns with their v2 values.
     */
    private void migrateToVersion2(FileConfiguration config, List<String> changes) {
        // Each check passes the v2 value as the getter default, so a missing key never equals the
        // old v1 value and is left alone. Only exact old values change: max-search-nodes 512
        // becomes 2048, but 1000 stays 1000. The feedback comparison ignores case, so "actionbar"
        // is replaced too.
        if ("ACTIONBAR".equalsIgnoreCase(config.getString("settings.feedback", "NONE"))) {
            config.set("settings.feedback", "NONE");
            changes.add("settings.feedback ACTIONBAR -> NONE");
        }
        if (config.getInt("settings.performance.max-search-nodes", 2048) == 512) {
            config.set("settings.performance.max-search-nodes", 2048);
            changes.add("max-search-nodes 512 -> 2048");
        }
        if (config.getLong("features.vein-miner.cooldown-ms", 50L) == 200L) {
            config.set("features.vein-miner.cooldown-ms", 50L);
            changes.add("vein-miner cooldown 200 -> 50 ms");
        }
        if (config.getInt("features.tree-feller.max-logs", 256) == 64) {
            config.set("features.tree-feller.max-logs", 256);
            changes.add("tree-feller max-logs 64 -> 256");
        }
        if (config.getLong("features.tree-feller.cooldown-ms", 100L) == 500L) {
            config.set("features.tree-feller.cooldown-ms", 100L);
            changes.add("tree-feller cooldown 500 -> 100 ms");
        }
    }

    public PluginSettings settings() {
        // The volatile field is read once so the null check and the returned value refer to the
        // same snapshot, even if a reload swaps it in between.
        PluginSettings current = this.settings;
        if (current == null) {
            throw new IllegalStateException("Configuration is not loaded yet");
        }
        return current;
    }

    // ---------------------------------------------------------------------
    // Parsing
    // ---------------------------------------------------------------------

    private PluginSettings parse(FileConfiguration config) {
        // Every helper below appends to this list, and the finished list becomes the snapshot's
        // warnings().
        List<String> warnings = new ArrayList<>();

        String language = config.getString("settings.language", "en_US");
        boolean debug = config.getBoolean("settings.debug", false);
        FeedbackMode feedback = parseEnum(warnings, "settings.feedback",
                config.getString("settings.feedback", "NONE"), FeedbackMode.class);

        // Ranges are operations per tick 1..1024, search nodes 16..4096, queued operations per
        // player 1..16 and search radius 1.0..64.0. The key defaults 32, 2048, 2 and 24.0 match
        // Performance.defaults().
        PluginSettings.Performance performance = new PluginSettings.Performance(
                clamp(warnings, "settings.performance.max-operations-per-tick",
                        config.getInt("settings.performance.max-operations-per-tick", 32), 1, 1024),
                clamp(warnings, "settings.performance.max-search-nodes",
                        config.getInt("settings.performance.max-search-nodes", 2048), 16,
                        PluginSettings.ABSOLUTE_MAX_SEARCH_NODES),
                clamp(warnings, "settings.performance.max-queued-operations-per-player",
                        config.getInt("settings.performance.max-queued-operations-per-player", 2), 1, 16),
                clampDouble(warnings, "settings.performance.max-search-radius",
                        config.getDouble("settings.performance.max-search-radius", 24.0), 1.0,
                        PluginSettings.ABSOLUTE_MAX_RADIUS));

        // The protection flags are plain booleans with no validation, and all default to true.
        PluginSettings.Protection protection = new PluginSettings.Protection(
                config.getBoolean("settings.protection.respect-cancelled-events", true),
                config.getBoolean("settings.protection.require-break-permission", true),
                config.getBoolean("settings.protection.check-place-events", true));

        // max-blocks is capped at ABSOLUTE_MAX_BLOCKS (1024) and the cooldown at 0..60000 ms. An
        // unknown activation name falls back to ALWAYS, the first Activation constant, not to the
        // SNEAK key default.
        PluginSettings.VeinMiner veinMiner = new PluginSettings.VeinMiner(
                config.getBoolean("features.vein-miner.enabled", true),
                parseEnum(warnings, "features.vein-miner.activation",
                        config.getString("features.vein-miner.activation", "SNEAK"), Activation.class),
                clamp(warnings, "features.vein-miner.max-blocks",
                        config.getInt("features.vein-miner.max-blocks", 16), 1,
                        PluginSettings.ABSOLUTE_MAX_BLOCKS),
                config.getBoolean("features.vein-miner.diagonal", false),
                config.getBoolean("features.vein-miner.same-type-only", true),
                config.getBoolean("features.vein-miner.group-ore-variants", true),
                config.getBoolean("features.vein-miner.durability-per-block", true),
                config.getBoolean("features.vein-miner.require-correct-tool", true),
                clamp(warnings, "features.vein-miner.cooldown-ms",
                        config.getLong("features.vein-miner.cooldown-ms", 50L), 0L, 60_000L),
                readMaterials(config, warnings, "features.vein-miner.blocks",
                        PluginSettings.defaultOres(), true));

        // Same pattern as the vein miner: max-logs is kept within 1..1024 with default 256, and
        // the cooldown within 0..60000 ms with default 100.
        PluginSettings.TreeFeller treeFeller = new PluginSettings.TreeFeller(
                config.getBoolean("features.tree-feller.enabled", true),
                parseEnum(warnings, "features.tree-feller.activation",
                        config.getString("features.tree-feller.activation", "SNEAK"), Activation.class),
                clamp(warnings, "features.tree-feller.max-logs",
                        config.getInt("features.tree-feller.max-logs", 256), 1,
                        PluginSettings.ABSOLUTE_MAX_BLOCKS),
                config.getBoolean("features.tree-feller.include-leaves", false),
                config.getBoolean("features.tree-feller.durability-per-log", true),
                config.getBoolean("features.tree-feller.require-correct-tool", true),
                config.getBoolean("features.tree-feller.require-trunk-structure", true),
                config.getBoolean("features.tree-feller.require-leaves-nearby", true),
                clamp(warnings, "features.tree-feller.cooldown-ms",
                        config.getLong("features.tree-feller.cooldown-ms", 100L), 0L, 60_000L),
                readMaterials(config, warnings, "features.tree-feller.blocks",
                        PluginSettings.defaultLogs(), true));

        // Auto-replant has no numeric values, so only its crop list can produce warnings.
        PluginSettings.AutoReplant autoReplant = new PluginSettings.AutoReplant(
                config.getBoolean("features.auto-replant.enabled", true),
                config.getBoolean("features.auto-replant.require-seed", true),
                config.getBoolean("features.auto-replant.mature-only", true),
                config.getBoolean("features.auto-replant.consume-seed-on-success", true),
                config.getBoolean("features.auto-replant.respect-protection", true),
                readMaterials(config, warnings, "features.auto-replant.crops",
                        PluginSettings.defaultCrops(), true));

        return new PluginSettings(language, debug, feedback, performance, protection,
                veinMiner, treeFeller, autoReplant, warnings);
    }

    /**
     * Matches the trimmed raw text ignoring case, so " sneak" yields SNEAK; a null raw becomes the
     * text "null", which matches no constant here. Without a match, the first declared constant is
     * used and a warning is added, e.g. ACTIONBAR for FeedbackMode.
     */
    private <E extends Enum<E>> E parseEnum(List<String> warnings, String path, String raw, Class<E> type) {
        E parsed = null;
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(String.valueOf(raw).trim())) {
                parsed = value;
                break;
            }
        }
        if (parsed == null) {
            parsed = type.getEnumConstants()[0];
            warnings.add("Unknown value at '" + path + "' (" + raw + "); using " + parsed.name());
        }
        return parsed;
    }

    private int clamp(List<String> warnings, String path, int value, int min, int max) {
        if (value < min || value > max) {
            // Example: max-search-nodes 5000 with range 16..4096 gives min(4096, 5000) = 4096,
            // then max(16, 4096) = 4096, and a warning naming both values.
            int clamped = Math.max(min, Math.min(max, value));
            warnings.add("Value at '" + path + "' (" + value + ") is outside the range "
                    + min + ".." + max + "; using " + clamped);
            return clamped;
        }
        return value;
    }

    /**
     * Long overload for the cooldowns, which are read with getLong, so values beyond int range are
     * compared without truncation.
     */
    private long clamp(List<String> warnings, String path, long value, long min, long max) {
        if (value < min || value > max) {
            long clamped = Math.max(min, Math.min(max, value));
            warnings.add("Value at '" + path + "' (" + value + ") is outside the range "
                    + min + ".." + max + "; using " + clamped);
            return clamped;
        }
        return value;
    }

    private double clampDouble(List<String> warnings, String path, double value, double min, double max) {
        // NaN fails every comparison, so it is tested explicitly and replaced by min; infinities
        // fall outside the range and are clamped to min or max.
        if (Double.isNaN(value) || value < min || value > max) {
            double clamped = Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
            warnings.add("Value at '" + path + "' (" + value + ") is outside the range "
                    + min + ".." + max + "; using " + clamped);
            return clamped;
        }
        return value;
    }

    private Set<Material> readMaterials(
            FileConfiguration config,
            List<String> warnings,
            String path,
            Set<Material> fallback,
            boolean blocksOnly
    ) {
        // A missing key, a non-list value or an empty list returns a fresh copy of the fallback
        // without any warning.
        if (!config.isList(path)) {
            return new LinkedHashSet<>(fallback);
        }
        List<String> raw = config.getStringList(path);
        if (raw.isEmpty()) {
            return new LinkedHashSet<>(fallback);
        }

        // LinkedHashSet keeps the configured order and drops duplicates, so listing IRON_ORE twice
        // yields one entry.
        Set<Material> materials = new LinkedHashSet<>();
        for (String entry : raw) {
            // Blank or null entries are skipped without a warning.
            if (entry == null || entry.isBlank()) {
                continue;
            }
            // Entries are trimmed and upper-cased with the root locale before lookup, so "
            // diamond_ore" resolves to DIAMOND_ORE.
            Material material = Material.matchMaterial(entry.trim().toUpperCase(Locale.ROOT));
            if (material == null) {
                warnings.add("Unknown material at '" + path + "': " + entry);
                continue;
            }
            // Every call in parse passes blocksOnly true, so item-only materials are dropped with
            // a warning.
            if (blocksOnly && !material.isBlock()) {
                warnings.add("Material is not a block at '" + path + "': " + material);
                continue;
            }
            materials.add(material);
        }

        // The fallback replaces the list only when every entry was rejected, and here a warning is
        // added, unlike the empty-list case above.
        if (materials.isEmpty()) {
            warnings.add("List '" + path + "' contains no valid materials; using default");
            return new LinkedHashSet<>(fallback);
        }
        return materials;
    }
}
