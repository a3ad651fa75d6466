package store.aslynx.survival.config;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import store.aslynx.survival.feature.FeatureType;

/**
 * Persists per-player feature toggles in {@code players.yml}.
 *
 * <p>State lives in a {@link ConcurrentHashMap} and writes are serialized through a lock.
 * {@link #saveAsync()} snapshots the data on the calling thread and writes it in an
 * asynchronous task, keeping disk IO out of the server thread.
 */
public final class PlayerToggleStore {

    private final Plugin plugin;
    /**
     * Holds only players with at least one feature disabled. A player who is absent has every
     * feature enabled.
     */
    private final Map<UUID, EnumSet<FeatureType>> disabled = new ConcurrentHashMap<>();
    private final File file;
    /** Counts the snapshots that {@link #saveAsync()} takes, so a task can tell if its own is the latest. */
    private final AtomicLong latestSnapshot = new AtomicLong();

    public PlayerToggleStore(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "players.yml");
    }

    /** Loads toggles from disk. */
    public void load() {
        // Cleared first so a reload drops players that were removed from the file.
        disabled.clear();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            UUID playerId;
            try {
                playerId = UUID.fromString(key);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("[Players] Invalid UUID in players.yml: " + key);
                continue;
            }
            EnumSet<FeatureType> set = EnumSet.noneOf(FeatureType.class);
            // Features are matched by command name, the same form that snapshot() writes.
            for (String featureName : yaml.getStringList(key + ".disabled")) {
                FeatureType type = FeatureType.fromCommandName(featureName);
                if (type == null) {
                    plugin.getLogger().warning("[Players] Unknown feature in players.yml: " + featureName);
                    continue;
                }
                set.add(type);
            }
            // Players with no recognised feature are not stored, which keeps the rule that every
            // stored set is non-empty.
            if (!set.isEmpty()) {
                disabled.put(playerId, set);
            }
        }
    }

    /** Persists synchronously. */
    public synchronized void save() {
        save(snapshot());
    }

    /** Snapshots on the calling thread and writes in an asynchronous scheduler task. */
    public void saveAsync() {
        // Copied here, before the task is scheduled, so later toggles cannot change what this
        // write contains.
        Map<UUID, List<String>> snapshot = snapshot();
        long sequence = latestSnapshot.incrementAndGet();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Tasks may run out of order: one whose snapshot is no longer the latest skips its
            // write, so an older snapshot never overwrites a newer one.
            synchronized (this) {
                if (sequence == latestSnapshot.get()) {
                    save(snapshot);
                }
            }
        });
    }

    private Map<UUID, List<String>> snapshot() {
        Map<UUID, List<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<UUID, EnumSet<FeatureType>> entry : disabled.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            copy.put(entry.getKey(), entry.getValue().stream().map(FeatureType::commandName).toList());
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Synchronized so concurrent writes to players.yml never interleave. save() holds the same
     * lock re-entrantly.
     */
    private synchronized void save(Map<UUID, List<String>> data) {
        // Built from scratch, so the file holds exactly the snapshot and nothing carried over from
        // the previous file.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, List<String>> entry : data.entrySet()) {
            yaml.set(entry.getKey() + ".disabled", entry.getValue());
        }
        try {
            File parent = file.getParentFile();
            // A failed mkdirs only logs; the save below still runs and reports its own
            // IOException.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("[Players] Failed to create plugin data directory");
            }
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("[Players] Failed to save players.yml: " + exception.getMessage());
        }
    }

    public boolean isEnabled(UUID playerId, FeatureType feature) {
        EnumSet<FeatureType> set = disabled.get(playerId);
        return set == null || !set.contains(feature);
    }

    /**
     * Toggles a feature for a player and persists the change asynchronously.
     *
     * @return {@code true} if the feature is now enabled, {@code false} if now disabled
     */
    public boolean toggle(UUID playerId, FeatureType feature) {
        EnumSet<FeatureType> set = disabled.computeIfAbsent(playerId, key -> EnumSet.noneOf(FeatureType.class));
        boolean nowEnabled;
        if (set.contains(feature)) {
            set.remove(feature);
            nowEnabled = true;
        } else {
            set.add(feature);
            nowEnabled = false;
        }
        // Drop empty sets so the map holds only players with something disabled.
        if (set.isEmpty()) {
            disabled.remove(playerId);
        }
        // Every toggle schedules its own write of the full snapshot.
        saveAsync();
        return nowEnabled;
    }
}
