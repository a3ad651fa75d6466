// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.inventory.meta;

/** Meta of an item that wears: damage counts up to the material's maximum durability. */
public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}
