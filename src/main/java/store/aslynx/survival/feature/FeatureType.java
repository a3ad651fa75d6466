package store.aslynx.survival.feature;

/**
 * Identifies each survival feature. The command name is the command users
 * type (e.g. /veinminer) and the config key is the matching kebab-case key.
 */
public enum FeatureType {

    VEIN_MINER("veinminer", "vein-miner"),
    TREE_FELLER("treefeller", "tree-feller"),
    AUTO_REPLANT("autoreplant", "auto-replant");

    private final String commandName;
    private final String configKey;

    FeatureType(String commandName, String configKey) {
        this.commandName = commandName;
        this.configKey = configKey;
    }

    /** Command users type, e.g. {@code veinminer}. */
    public String commandName() {
        return commandName;
    }

    /** Kebab-case config key, e.g. {@code vein-miner}. */
    public String configKey() {
        return configKey;
    }

    /** Looks up a feature by its command name, ignoring case. */
    public static FeatureType fromCommandName(String name) {
        // Matching ignores case, so "VeinMiner" and "veinminer" resolve to the same feature.
        for (FeatureType type : values()) {
            if (type.commandName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        // Unknown or null names end up here, so callers must handle a null result.
        return null;
    }
}
