/*
 * Loads messages.yml from the data folder, first copying the bundled file there if it is absent,
 * and uses the bundled copy as defaults for missing keys. migrate then blanks v1 factory texts
 * that are still unchanged and saves the file. After that, every string value is cached under its
 * full dotted path. get and prefixed look up that cache, substitute {name} placeholders and turn &
 * color codes into Adventure components. Until load has run, every key renders as the
 * missing-message text.
 */
package store.aslynx.survival.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads the bundled message catalog and renders legacy {@code &} color codes. */
public final class Messages {

    /**
     * Parses & codes, so "&bVein" becomes the word Vein in aqua.
     */
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Schema version of {@code messages.yml}. v2 cleared several player-facing templates.
     */
    private static final int CONFIG_VERSION = 2;
    private static final String VERSION_PATH = "config-version";

    /**
     * v1 factory defaults of player-facing messages that v2 clears by default. A value is
     * only silenced when it is still identical to the shipped v1 default — customized
     * messages are preserved.
     */
    private static final Map<String, String> LEGACY_PLAYER_MESSAGES = Map.of(
            "feature.vein-miner.done", "&bVein Miner &8» &f{blocks} &7blocks",
            "feature.vein-miner.wrong-tool", "&eVein Miner requires the correct pickaxe for this block.",
            "feature.tree-feller.done", "&aTree Feller &8» &f{logs} &7logs",
            "feature.tree-feller.wrong-tool", "&eTree Feller requires an axe to fell trees.",
            "feature.auto-replant.done", "&aAuto Replant &8» &f{crop}",
            "feature.queue-full", "&eOperation queue is full; please wait a moment.",
            "feature.tool-broken", "&cYour tool broke."
    );

    private final JavaPlugin plugin;
    /**
     * Cache of every string value keyed by its full dotted path, such as "feature.queue-full"; it
     * is rebuilt on each load.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Empty until load reads the top-level "prefix" key; stays empty if that key is missing or not
     * a string.
     */
    private String prefix = "";

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        try (InputStream stream = plugin.getResource("messages.yml")) {
            if (stream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(stream, StandardCharsets.UTF_8));
                yaml.setDefaults(defaults);
                // With copyDefaults on, keys absent from the file on disk are filled from the
                // bundled copy, and migrate writes them out when it saves.
                yaml.options().copyDefaults(true);
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("[Messages] Failed to load default messages.yml: " + exception.getMessage());
        }

        // Migration runs before caching so that cleared messages are cached as empty strings.
        migrate(yaml, file);

        // Cleared first so keys removed since the previous load do not linger.
        values.clear();
        for (String key : yaml.getKeys(true)) {
            Object value = yaml.get(key);
            // Sections, lists and numbers are skipped; only string values become messages.
            if (value instanceof String text) {
                values.put(key, text);
            }
        }
        prefix = values.getOrDefault("prefix", "");
    }

    private void migrate(YamlConfiguration yaml, File file) {
        // A missing config-version counts as 1, the same rule ConfigManager uses.
        int version = yaml.getInt(VERSION_PATH, 1);
        List<String> changes = new ArrayList<>();

        if (version < 2) {
            for (Map.Entry<String, String> legacy : LEGACY_PLAYER_MESSAGES.entrySet()) {
                // The comparison is exact and case-sensitive, so a customized text or a missing
                // key is left untouched.
                if (legacy.getValue().equals(yaml.getString(legacy.getKey()))) {
                    yaml.set(legacy.getKey(), "");
                    changes.add(legacy.getKey());
                }
            }
        }

        // Only files already at version 2 return early; an older file is saved even when no
        // message was cleared, to record the new version.
        if (version >= CONFIG_VERSION && changes.isEmpty()) {
            return;
        }

        yaml.set(VERSION_PATH, CONFIG_VERSION);
        try {
            yaml.save(file);
            plugin.getLogger().info("[Messages] Migrated messages.yml to version " + CONFIG_VERSION
                    + " (silenced: " + (changes.isEmpty() ? "none" : String.join(", ", changes)) + ")");
        } catch (IOException exception) {
            plugin.getLogger().warning("[Messages] Could not save the migrated messages.yml: "
                    + exception.getMessage());
        }
    }

    /** Renders a message with placeholder substitution. */
    public Component get(String key, Map<String, String> placeholders) {
        // A missing key renders visibly as red text naming the key instead of throwing.
        String raw = values.get(key);
        if (raw == null) {
            raw = "&c[missing message: " + key + "]";
        }
        String text = raw;
        // Each {key} token is replaced literally: with blocks mapped to "12", "&f{blocks} blocks"
        // becomes "&f12 blocks". Color codes inside placeholder values are rendered too.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return SERIALIZER.deserialize(legacy(text));
    }

    public Component get(String key) {
        return get(key, Map.of());
    }

    /** Renders a message prefixed with the global prefix. */
    public Component prefixed(String key, Map<String, String> placeholders) {
        String raw = values.get(key);
        if (raw == null) {
            raw = "&c[missing message: " + key + "]";
        }
        // The prefix is joined before substitution, so placeholders inside the prefix are replaced
        // as well.
        String text = prefix + raw;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return SERIALIZER.deserialize(legacy(text));
    }

    public Component prefixed(String key) {
        return prefixed(key, Map.of());
    }

    private static String legacy(String text) {
        // Normalizes section-sign color codes to ampersand codes.
        return text.replace('§', '&');
    }
}
