// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of sections addressed by dotted paths. A getter without a default falls back to the
 * defaults; one with a default does not.
 */
public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private FileConfiguration defaults;

    public FileConfigurationOptions options() {
        return options;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    /** The value here, else the defaults' value; a section is a map. */
    public Object get(String path) {
        // An empty path looks up the key "" in the top section, where Bukkit's get returns the
        // section itself, and a section comes back as a raw map, not a ConfigurationSection.
        Object value = own(path);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    private Object own(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return null;
            }
            node = section.get(part);
        }
        return node;
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return own(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return own(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof Map ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's scalar entries as strings; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                // Keeps any other scalar, such as a date SnakeYAML reads, where Bukkit keeps only
                // strings and primitive wrappers.
                if (entry != null && !(entry instanceof Map) && !(entry instanceof List)) {
                    result.add(entry.toString());
                }
            }
        }
        return result;
    }

    /** The keys of the top section; deep adds every nested path, sections included. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        if (options.copyDefaults() && defaults != null) {
            keys.addAll(defaults.getKeys(deep));
        }
        collectKeys(root, "", deep, keys);
        return keys;
    }

    private static void collectKeys(Map<?, ?> section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            String path = prefix + entry.getKey();
            keys.add(path);
            if (deep && entry.getValue() instanceof Map<?, ?> child) {
                collectKeys(child, path + ".", true, keys);
            }
        }
    }

    /** Sets a value, creating the sections on its path; null removes it. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.get(parts[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(parts[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(parts[parts.length - 1]);
        } else {
            section.put(parts[parts.length - 1], value);
        }
    }

    /** The tree as it is saved: with copyDefaults on, the defaults under the own values. */
    protected Map<String, Object> values() {
        if (!options.copyDefaults() || defaults == null) {
            return root;
        }
        Map<String, Object> merged = deepCopy(defaults.values());
        merge(merged, root);
        return merged;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            if (entry.getValue() instanceof Map && into.get(entry.getKey()) instanceof Map) {
                merge((Map<String, Object>) into.get(entry.getKey()), (Map<String, Object>) entry.getValue());
            } else {
                into.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> copy.put(key,
                value instanceof Map ? deepCopy((Map<String, Object>) value) : value));
        return copy;
    }

    public abstract String saveToString();

    /** Writes the file, creating its folder. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
