package store.aslynx.survival.feature.treefeller;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;

/** Conservative, intentionally bounded checks for recognizable tree structures. */
public final class TreeStructure {

    private static final int TOP_LOG_SAMPLE = 4;
    private static final int CANOPY_RADIUS_XZ = 2;
    private static final int CANOPY_RADIUS_Y = 4;

    private TreeStructure() {
        // utility class
    }

    /** True when the origin looks like a living trunk instead of a fixture. */
    public static boolean isTrunk(Block origin, Set<Material> logs) {
        // A log directly below or above the origin is enough to count as a trunk.
        if (logs.contains(origin.getRelative(0, -1, 0).getType())) {
            return true;
        }
        if (logs.contains(origin.getRelative(0, 1, 0).getType())) {
            return true;
        }
        // Otherwise accept a single log with leaves just above it.
        return hasLeafWithin(origin, 3, 1);
    }

    /**
     * Validates the complete selected candidate tree, not only the broken log.
     * Only a few of the highest logs are sampled.
     */
    public static boolean hasCanopyNear(List<Block> logs) {
        if (logs.isEmpty()) {
            return false;
        }
        int highestY = Integer.MIN_VALUE;
        for (Block log : logs) {
            highestY = Math.max(highestY, log.getY());
        }

        // Only logs at the highest Y are sampled, at most four in list order. Lower logs are never
        // checked, even when the top ones have no leaves.
        int sampled = 0;
        for (Block log : logs) {
            if (sampled >= TOP_LOG_SAMPLE) {
                break;
            }
            if (log.getY() < highestY) {
                continue;
            }
            sampled++;
            if (hasLeafWithin(log, CANOPY_RADIUS_Y, CANOPY_RADIUS_XZ)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLeafWithin(Block block, int radiusY, int radiusXZ) {
        // dy starts at 0, so only the block's own layer and layers above count. With radii 4 and 2
        // that is 5 layers of 5 x 5 = 125 blocks; isTrunk's (3, 1) checks 4 layers of 3 x 3 = 36.
        for (int dy = 0; dy <= radiusY; dy++) {
            for (int dx = -radiusXZ; dx <= radiusXZ; dx++) {
                for (int dz = -radiusXZ; dz <= radiusXZ; dz++) {
                    if (isLeaf(block.getRelative(dx, dy, dz).getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isLeaf(Material material) {
        // A null material counts as not a leaf.
        return material != null && Tag.LEAVES.isTagged(material);
    }
}
