/*
 * Checks at construction whether the Floodgate and Geyser plugins are enabled and, for Floodgate,
 * resolves its player-check method by reflection once. isBedrock later invokes that method on the
 * API singleton, and any reflective failure yields false instead of throwing. Presence is captured
 * only at construction, so plugins enabled later are not seen.
 */
package store.aslynx.survival.util;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Optional Bedrock/Floodgate detection. Floodgate is never a hard compile-time
 * dependency; when it is present its public API method is invoked through
 * reflection.
 */
public final class PlayerIdentity {

    private final boolean floodgatePresent;
    private final boolean geyserPresent;
    /**
     * Null when Floodgate is absent or its API class or method could not be resolved; this null is
     * what disables Bedrock detection.
     */
    private final Method floodgateIsPlayer;

    public PlayerIdentity(Plugin plugin) {
        Plugin floodgate = Bukkit.getPluginManager().getPlugin("floodgate");
        this.floodgatePresent = floodgate != null && floodgate.isEnabled();

        Plugin geyser = Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
        this.geyserPresent = geyser != null && geyser.isEnabled();

        Method resolved = null;
        if (floodgatePresent) {
            try {
                Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                resolved = apiClass.getMethod("isFloodgatePlayer", UUID.class);
            } catch (ReflectiveOperationException | LinkageError exception) {
                plugin.getLogger().info(
                        "[Identity] Floodgate is installed but its API could not be loaded; Bedrock detection disabled."
                );
            }
        }
        this.floodgateIsPlayer = resolved;
    }

    public boolean isCrossplayEnabled() {
        return geyserPresent;
    }

    public boolean isFloodgateAvailable() {
        return floodgateIsPlayer != null;
    }

    public boolean isBedrock(Player player) {
        if (player == null || floodgateIsPlayer == null) {
            return false;
        }
        try {
            // The singleton is fetched on every call through the declaring class, so only the
            // player-check method is cached.
            Object api = floodgateIsPlayer.getDeclaringClass().getMethod("getInstance").invoke(null);
            Object result = floodgateIsPlayer.invoke(api, player.getUniqueId());
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException | LinkageError exception) {
            return false;
        }
    }
}
