// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public interface Block {
    Material getType();

    void setType(Material type, boolean applyPhysics);

    Block getRelative(int dx, int dy, int dz);

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Location getLocation();

    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);

    /** Breaks the block as a player with this tool would, dropping its items; false if it was air. */
    boolean breakNaturally(ItemStack tool, boolean triggerEffect, boolean dropExperience);

    boolean isPreferredTool(ItemStack tool);

    BlockState getState();
}
