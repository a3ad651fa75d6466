// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
