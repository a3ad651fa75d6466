// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /** Loads the file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException exception) {
                Bukkit.getLogger().severe("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException exception) {
            Bukkit.getLogger().severe("Cannot load configuration from stream: " + exception.getMessage());
        }
        return config;
    }

    private void loadFromString(String contents) {
        // Comments are dropped and "==" serialized objects stay plain maps here, while Bukkit
        // keeps comments and rebuilds ConfigurationSerializable objects.
        Object data = new Yaml().load(contents);
        root.clear();
        if (data instanceof Map<?, ?> map) {
            root.putAll(section(map));
        } else if (data != null) {
            throw new IllegalArgumentException("Top level is not a map");
        }
    }

    private static Map<String, Object> section(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map<?, ?> child ? section(child) : value));
        return result;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Map<String, Object> values = values();
        return values.isEmpty() ? "" : new Yaml(options).dump(values);
    }
}
