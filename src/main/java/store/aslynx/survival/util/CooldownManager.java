/*
 * Keeps, per player, the wall-clock time in milliseconds at which each feature's cooldown ends.
 * mark sets it, isOnCooldown and remainingMillis compare it with the current time, and clear drops
 * all of a player's entries.
 */
package store.aslynx.survival.util;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import store.aslynx.survival.feature.FeatureType;

/**
 * Per-player cooldown registry that stores an expiry timestamp for each
 * feature.
 */
public final class CooldownManager {

    /**
     * Inner maps are created lazily by mark, so a player with no entry has no cooldowns.
     */
    private final Map<UUID, EnumMap<FeatureType, Long>> expiry = new ConcurrentHashMap<>();

    public boolean isOnCooldown(UUID playerId, FeatureType feature) {
        Long until = getExpiry(playerId, feature);
        return until != null && until > System.currentTimeMillis();
    }

    public long remainingMillis(UUID playerId, FeatureType feature) {
        Long until = getExpiry(playerId, feature);
        if (until == null) {
            return 0L;
        }
        // Clamped so that an expired entry, which is never removed here, reports 0 rather than a
        // negative value.
        return Math.max(0L, until - System.currentTimeMillis());
    }

    public void mark(UUID playerId, FeatureType feature, long cooldownMillis) {
        if (cooldownMillis <= 0L) {
            return;
        }
        long until = System.currentTimeMillis() + cooldownMillis;
        expiry.computeIfAbsent(playerId, uuid -> new EnumMap<>(FeatureType.class))
                .put(feature, until);
    }

    public void clear(UUID playerId) {
        expiry.remove(playerId);
    }

    private Long getExpiry(UUID playerId, FeatureType feature) {
        EnumMap<FeatureType, Long> map = expiry.get(playerId);
        return map == null ? null : map.get(feature);
    }
}
