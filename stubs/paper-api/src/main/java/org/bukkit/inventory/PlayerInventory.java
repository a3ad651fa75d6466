// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.inventory;

import org.bukkit.Material;

public interface PlayerInventory {
    /** Never null: an empty hand holds AIR. */
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    /** Null empties the hand. */
    void setItemInMainHand(ItemStack item);

    void setItemInOffHand(ItemStack item);

    boolean contains(Material material);

    int getSize();

    /** Null for an empty slot. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);
}
