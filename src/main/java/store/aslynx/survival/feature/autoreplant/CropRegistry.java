package store.aslynx.survival.feature.autoreplant;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * The crop registry. Only these crops are supported; anything else is
 * ignored and handled as a normal harvest.
 */
public final class CropRegistry {

    /**
     * Describes how a crop block is replanted: the block it becomes and the
     * seed item consumed from the player, plus the soil block it must sit on.
     */
    public record Crop(Material crop, Material seed, Material soil) {}

    /**
     * LinkedHashMap keeps registration order for resolve's backing map.
     */
    private static final Map<Material, Crop> CROPS = new LinkedHashMap<>();

    static {
        register(Material.WHEAT, Material.WHEAT_SEEDS, Material.FARMLAND);
        register(Material.CARROTS, Material.CARROT, Material.FARMLAND);
        register(Material.POTATOES, Material.POTATO, Material.FARMLAND);
        register(Material.BEETROOTS, Material.BEETROOT_SEEDS, Material.FARMLAND);
        // Nether wart is its own seed item and must sit on soul sand, not farmland.
        register(Material.NETHER_WART, Material.NETHER_WART, Material.SOUL_SAND);
    }

    private CropRegistry() {
        // static registry
    }

    private static void register(Material crop, Material seed, Material soil) {
        // Entries are keyed by crop block, so registering the same crop twice keeps only the later
        // entry.
        CROPS.put(crop, new Crop(crop, seed, soil));
    }

    /**
     * Gets the crop definition for a block type, or null if unsupported.
     */
    public static Crop resolve(Material cropBlock) {
        return CROPS.get(cropBlock);
    }

    /**
     * Returns an unmodifiable copy of all supported crops.
     */
    public static Map<Material, Crop> all() {
        // Map.copyOf gives an immutable snapshot, but its iteration order is unspecified, so
        // registration order is not kept.
        return Map.copyOf(CROPS);
    }
}
