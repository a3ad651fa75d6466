// Stand-in for a Paper server (not Paper's code): the world "world", in memory, every chunk
// loaded, air wherever nothing was set.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInWorld implements World {
    private static final Map<Material, Integer> MAX_AGES = Map.of(Material.WHEAT, 7, Material.CARROTS, 7,
            Material.POTATOES, 7, Material.BEETROOTS, 3, Material.NETHER_WART, 3);
    /** What a block drops other than itself; a deepslate ore drops as its stone variant. */
    private static final Map<Material, Material> DROPS = new EnumMap<>(Map.ofEntries(
            Map.entry(Material.COAL_ORE, Material.COAL), Map.entry(Material.IRON_ORE, Material.RAW_IRON),
            Map.entry(Material.COPPER_ORE, Material.RAW_COPPER), Map.entry(Material.GOLD_ORE, Material.RAW_GOLD),
            Map.entry(Material.REDSTONE_ORE, Material.REDSTONE), Map.entry(Material.LAPIS_ORE, Material.LAPIS_LAZULI),
            Map.entry(Material.DIAMOND_ORE, Material.DIAMOND), Map.entry(Material.EMERALD_ORE, Material.EMERALD),
            Map.entry(Material.NETHER_GOLD_ORE, Material.GOLD_NUGGET), Map.entry(Material.NETHER_QUARTZ_ORE, Material.QUARTZ),
            Map.entry(Material.STONE, Material.COBBLESTONE), Map.entry(Material.DEEPSLATE, Material.COBBLED_DEEPSLATE),
            Map.entry(Material.FARMLAND, Material.DIRT), Map.entry(Material.GRASS_BLOCK, Material.DIRT),
            Map.entry(Material.WHEAT, Material.WHEAT_SEEDS), Map.entry(Material.CARROTS, Material.CARROT),
            Map.entry(Material.POTATOES, Material.POTATO), Map.entry(Material.BEETROOTS, Material.BEETROOT_SEEDS)));
    private static final Map<Material, Integer> EXPERIENCE = Map.of(Material.COAL_ORE, 1, Material.DIAMOND_ORE, 5,
            Material.EMERALD_ORE, 5, Material.LAPIS_ORE, 3, Material.NETHER_QUARTZ_ORE, 3, Material.REDSTONE_ORE, 3,
            Material.NETHER_GOLD_ORE, 1);
    /** The pickaxe tier an ore needs to drop: 1 stone, 2 iron, 3 diamond; gold counts as wood. */
    private static final Map<Material, Integer> TIERS = Map.of(Material.IRON_ORE, 1, Material.COPPER_ORE, 1,
            Material.LAPIS_ORE, 1, Material.GOLD_ORE, 2, Material.REDSTONE_ORE, 2, Material.DIAMOND_ORE, 2,
            Material.EMERALD_ORE, 2, Material.ANCIENT_DEBRIS, 3);
    private static final List<String> TOOL_TIERS = List.of("WOODEN", "STONE", "IRON", "DIAMOND", "NETHERITE");

    private record Position(int x, int y, int z) {
    }

    private static class Data implements BlockData, Cloneable {
        private final Material material;

        Data(Material material) {
            this.material = material;
        }

        public Material getMaterial() {
            return material;
        }

        public Data clone() {
            try {
                return (Data) super.clone();
            } catch (CloneNotSupportedException impossible) {
                throw new AssertionError(impossible);
            }
        }
    }

    private static final class Crop extends Data implements Ageable {
        private int age;

        Crop(Material material) {
            super(material);
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            if (age < 0 || age > getMaximumAge()) {
                throw new IllegalArgumentException("Age " + age + " is outside 0.." + getMaximumAge());
            }
            this.age = age;
        }

        public int getMaximumAge() {
            return MAX_AGES.get(getMaterial());
        }
    }

    private record Drop(StandInWorld world, Location getLocation, ItemStack getItemStack) implements Item {
        public EntityType getType() {
            return EntityType.ITEM;
        }

        public void remove() {
            world.entities.remove(this);
        }
    }

    private record Orb(StandInWorld world, Location getLocation, int getExperience) implements ExperienceOrb {
        public EntityType getType() {
            return EntityType.EXPERIENCE_ORB;
        }

        public void remove() {
            world.entities.remove(this);
        }
    }

    private final Map<Position, Data> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Random random = new Random();

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Every chunk counts as loaded here, unlike Paper, which answers true only for chunks that
        // are actually loaded.
        return true;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            // Only each entity's location is tested against the box, whereas Paper tests whether
            // the entity's bounding box overlaps it.
            if (Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz) {
                near.add(entity);
            }
        }
        return near;
    }

    BlockData createBlockData(Material material) {
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        return MAX_AGES.containsKey(material) ? new Crop(material) : new Data(material);
    }

    BlockData dataAt(int x, int y, int z) {
        Data data = blocks.get(new Position(x, y, z));
        return data == null ? new Data(Material.AIR) : data.clone();
    }

    void setData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) {
            blocks.remove(new Position(x, y, z));
        } else {
            blocks.put(new Position(x, y, z), ((Data) data).clone());
        }
    }

    /** Turns the block to air and drops what it yields to this tool; false if it was air. */
    boolean breakNaturally(Block block, ItemStack tool, boolean dropExperience) {
        Material type = block.getType();
        if (type.isAir()) {
            return false;
        }
        block.setType(Material.AIR, true);
        // Leaves drop nothing here, unlike vanilla, where they can drop saplings or sticks by
        // chance.
        if (Tag.LEAVES.isTagged(type) || needsPickaxe(type) && !isPreferredTool(type, tool)) {
            return true;
        }
        Material stoneVariant = stoneVariant(type);
        boolean silk = level(tool, "silk_touch") > 0;
        // A crop yields only its seed or root item at any age, unlike vanilla, where a mature crop
        // also drops its produce.
        Material drop = silk ? type : DROPS.getOrDefault(stoneVariant, type);
        // Lapis, redstone and copper ores give one item plus any fortune bonus, unlike vanilla,
        // which drops several before fortune.
        int amount = 1;
        if (!silk && type.name().endsWith("_ORE")) {
            amount += Math.max(0, random.nextInt(level(tool, "fortune") + 2) - 1);
        }
        Location center = new Location(this, block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5);
        entities.add(new Drop(this, center, new ItemStack(drop, amount)));
        // Experience is a fixed amount per ore, where vanilla rolls it from a range, such as 3 to
        // 7 for diamond ore.
        int experience = silk ? 0 : EXPERIENCE.getOrDefault(stoneVariant, 0);
        if (dropExperience && experience > 0) {
            entities.add(new Orb(this, center, experience));
        }
        return true;
    }

    /** A pickaxe of the ore's tier for ores and stone, an axe for logs; any tool for the rest. */
    boolean isPreferredTool(Material type, ItemStack tool) {
        String name = tool.getType().name();
        if (Tag.LOGS.isTagged(type)) {
            return name.endsWith("_AXE");
        }
        if (needsPickaxe(type)) {
            return name.endsWith("_PICKAXE")
                    && Math.max(0, TOOL_TIERS.indexOf(name.substring(0, name.indexOf('_'))))
                    >= TIERS.getOrDefault(stoneVariant(type), 0);
        }
        return true;
    }

    private static boolean needsPickaxe(Material type) {
        return type.name().endsWith("_ORE") || type == Material.ANCIENT_DEBRIS || type.name().contains("STONE")
                || type.name().contains("DEEPSLATE");
    }

    private static Material stoneVariant(Material type) {
        return type.name().startsWith("DEEPSLATE_") ? Material.valueOf(type.name().substring("DEEPSLATE_".length())) : type;
    }

    private static int level(ItemStack tool, String key) {
        return tool.getEnchantments().entrySet().stream()
                .filter(entry -> entry.getKey().getKey().equals(NamespacedKey.minecraft(key)))
                .mapToInt(Map.Entry::getValue).findFirst().orElse(0);
    }
}
