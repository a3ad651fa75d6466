// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    Block getBlockAt(int x, int y, int z);

    int getMinHeight();

    /** Exclusive: one above the highest block. */
    int getMaxHeight();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    /** Entities within the given half-sizes of the location, on each axis. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
}
