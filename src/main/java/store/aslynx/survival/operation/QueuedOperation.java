/*
 * Describes one pending block break. It holds the target block, the material the block must still
 * have when applied, whether it drops items, whether it consumes durability and counts toward
 * brokenDurable, and its feature. Both factories capture the block's current type; of consumes
 * durability and noDurability does not.
 */
package store.aslynx.survival.operation;

import org.bukkit.Material;
import org.bukkit.block.Block;

import store.aslynx.survival.feature.FeatureType;

public record QueuedOperation(Block block, Material expected, boolean dropItems,
                              boolean consumesDurability, FeatureType feature) {

    public static QueuedOperation of(Block block, FeatureType feature) {
        return new QueuedOperation(block, block.getType(), true, true, feature);
    }

    public static QueuedOperation noDurability(Block block, FeatureType feature) {
        return new QueuedOperation(block, block.getType(), true, false, feature);
    }
}
