// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    static {
        // Only these three exist here; Bukkit's registry holds every vanilla enchantment.
        for (String key : new String[] {"unbreaking", "silk_touch", "fortune"}) {
            NamespacedKey namespaced = NamespacedKey.minecraft(key);
            BY_KEY.put(namespaced, new Enchantment(namespaced));
        }
    }

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }

    /** Backs Registry.ENCHANTMENT. */
    public static Enchantment byKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
