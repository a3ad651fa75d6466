/*
 * Finds blocks connected to an origin by running FloodFill.collect over integer coordinate nodes.
 * The caller's settings shape the neighbours and the acceptance test. Neighbours come from 6 face
 * offsets or 26 surrounding offsets, clipped to the world's height range. A candidate is accepted
 * only if it lies inside a sphere of maxRadius around the origin and its material passes the
 * caller's predicate. Accepted nodes are mapped back to Blocks in FloodFill's order, and its
 * visited count and truncation flag are passed through unchanged.
 */
package store.aslynx.survival.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import store.aslynx.survival.util.FloodFill;

public final class BlockSearch {

    /**
     * Records compare by value, so two nodes at the same coordinates are equal.
     */
    public record Node(int x, int y, int z) {
    }

    /**
     * blocks is an unmodifiable list. truncated reports that FloodFill stopped at a limit.
     */
    public record Result(List<Block> blocks, int visited, boolean truncated) {
    }

    private static final int[][] FACE_OFFSETS = {
            {1, 0, 0}, {-1, 0, 0},
            {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Built once; holds every offset in the 3x3x3 cube except the centre, 26 in all.
     */
    private static final int[][] DIAGONAL_OFFSETS = buildDiagonalOffsets();

    private BlockSearch() {
    }

    public static Result search(final Block origin, final int maxNodes, final int maxBlocks,
                                final boolean diagonal, final double maxRadius,
                                final Predicate<Material> accept) {
        final World world = origin.getWorld();
        final int originX = origin.getX();
        final int originY = origin.getY();
        final int originZ = origin.getZ();
        final int[][] offsets = diagonal ? DIAGONAL_OFFSETS : FACE_OFFSETS;
        // Squared distances avoid a square root. With maxRadius 8 the bound is 64: an offset of
        // (5,5,0) gives 50 and is accepted, while (6,6,0) gives 72 and is rejected.
        final double radiusSquared = maxRadius * maxRadius;
        final int minHeight = world.getMinHeight();
        // getMaxHeight is exclusive, so subtracting one gives the highest usable y.
        final int maxHeight = world.getMaxHeight() - 1;

        FloodFill.Result<Node> filled = FloodFill.collect(
                new Node(originX, originY, originZ),
                maxNodes, maxBlocks,
                current -> neighbours(world, current, offsets, minHeight, maxHeight),
                candidate -> {
                    double dx = candidate.x() - originX;
                    double dy = candidate.y() - originY;
                    double dz = candidate.z() - originZ;
                    // The radius is tested first, so out-of-range candidates never reach
                    // getBlockAt.
                    if (dx * dx + dy * dy + dz * dz > radiusSquared) {
                        return false;
                    }
                    Block block = world.getBlockAt(candidate.x(), candidate.y(), candidate.z());
                    return accept.test(block.getType());
                });

        List<Block> blocks = new ArrayList<>(filled.matches().size());
        for (Node node : filled.matches()) {
            blocks.add(world.getBlockAt(node.x(), node.y(), node.z()));
        }
        return new Result(List.copyOf(blocks), filled.visited(), filled.truncated());
    }

    /**
     * Only y is bounded here; x and z are limited by the radius test in the acceptance predicate.
     */
    private static List<Node> neighbours(World world, Node node, int[][] offsets, int minHeight, int maxHeight) {
        List<Node> result = new ArrayList<>(offsets.length);
        for (int[] offset : offsets) {
            int y = node.y() + offset[1];
            if (y < minHeight || y > maxHeight) {
                continue;
            }
            result.add(new Node(node.x() + offset[0], y, node.z() + offset[2]));
        }
        return result;
    }

    /**
     * Loops x, y and z over -1..1 and skips the all-zero offset, which leaves 27 - 1 = 26 offsets.
     */
    private static int[][] buildDiagonalOffsets() {
        List<int[]> offsets = new ArrayList<>(26);
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    offsets.add(new int[]{x, y, z});
                }
            }
        }
        return offsets.toArray(new int[0][]);
    }
}
