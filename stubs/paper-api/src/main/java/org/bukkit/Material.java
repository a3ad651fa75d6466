// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/** The blocks and items of the stand-in world: a constant without arguments is a block. */
public enum Material {
    AIR, STONE, DEEPSLATE, COBBLESTONE, COBBLED_DEEPSLATE, DIRT, GRASS_BLOCK, FARMLAND, SOUL_SAND,
    COAL_ORE, DEEPSLATE_COAL_ORE, IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE,
    GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE,
    DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE,
    NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS,
    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG,
    STRIPPED_OAK_LOG, STRIPPED_SPRUCE_LOG, STRIPPED_BIRCH_LOG, STRIPPED_JUNGLE_LOG, STRIPPED_ACACIA_LOG,
    STRIPPED_DARK_OAK_LOG, STRIPPED_MANGROVE_LOG, STRIPPED_CHERRY_LOG,
    CRIMSON_STEM, WARPED_STEM, STRIPPED_CRIMSON_STEM, STRIPPED_WARPED_STEM,
    OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES,
    MANGROVE_LEAVES, CHERRY_LEAVES, AZALEA_LEAVES,
    WHEAT, CARROTS, POTATOES, BEETROOTS, NETHER_WART,
    WHEAT_SEEDS(0), CARROT(0), POTATO(0), BEETROOT_SEEDS(0), BEETROOT(0),
    COAL(0), RAW_IRON(0), RAW_COPPER(0), RAW_GOLD(0), REDSTONE(0), LAPIS_LAZULI(0), DIAMOND(0), EMERALD(0),
    GOLD_NUGGET(0), QUARTZ(0),
    WOODEN_PICKAXE(59), STONE_PICKAXE(131), IRON_PICKAXE(250), GOLDEN_PICKAXE(32), DIAMOND_PICKAXE(1561),
    NETHERITE_PICKAXE(2031),
    WOODEN_AXE(59), STONE_AXE(131), IRON_AXE(250), GOLDEN_AXE(32), DIAMOND_AXE(1561), NETHERITE_AXE(2031);

    private final boolean block;
    private final short maxDurability;

    Material() {
        this.block = true;
        this.maxDurability = 0;
    }

    /** An item that is no block. */
    Material(int maxDurability) {
        this.block = false;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return block;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public BlockData createBlockData() {
        return Bukkit.getServer().createBlockData(this);
    }

    /** Looks a name up ignoring case, with or without the minecraft: namespace; null if unknown. */
    public static Material matchMaterial(String name) {
        // Unlike Bukkit, which strips only a lower-case minecraft: prefix, folds whitespace runs
        // to one underscore and removes other non-word characters, this trims, maps single spaces
        // and keeps punctuation, so "MINECRAFT:stone" matches here but "stone!" does not.
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
