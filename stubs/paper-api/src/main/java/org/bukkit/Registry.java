// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> {
    Registry<Enchantment> ENCHANTMENT = Enchantment::byKey;

    /** The entry under this key, or null. */
    T get(NamespacedKey key);
}
