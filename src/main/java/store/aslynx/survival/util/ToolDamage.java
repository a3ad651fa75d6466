/*
 * Identifies tools by material name, reads Unbreaking and Silk Touch levels by enchantment key,
 * and applies durability loss to a damageable item. consume chains these steps: it checks
 * damageability, reads the Unbreaking level and asks durabilityToConsume how many points survive
 * the random rolls. It then either writes the new damage back and puts the item in the main hand,
 * or clears the main hand and plays the break sound.
 */
package store.aslynx.survival.util;

import java.util.Map;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Helpers for tool identification, enchantment-aware durability consumption
 * and tool breakage. The Unbreaking chance is computed by a pure function
 * that takes the random roll as a parameter.
 */
public final class ToolDamage {

    private static final String UNBREAKING_KEY = "unbreaking";
    private static final String SILK_TOUCH_KEY = "silk_touch";
    private static final Random RANDOM = new Random();

    private ToolDamage() {
    }

    public static boolean isDamageable(ItemStack item) {
        // Items without a positive maximum durability, or whose meta is not Damageable, are
        // treated by consume as taking no damage.
        if (item == null || item.getType().isAir() || item.getType().getMaxDurability() <= 0) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta instanceof Damageable;
    }

    /**
     * Applies Unbreaking chance consumption: every requested point is consumed
     * only with chance 1/(level + 1).
     */
    public static int durabilityToConsume(int amount, int unbreakingLevel, IntUnaryOperator roll) {
        if (amount <= 0) {
            return 0;
        }
        if (unbreakingLevel <= 0) {
            return amount;
        }

        int consumed = 0;
        for (int i = 0; i < amount; i++) {
            // roll(n) must return a value in 0..n-1, and a point is consumed only on 0. With level
            // 2 and amount 3, each point has a one-in-three chance, so the result ranges from 0 to
            // 3.
            if (roll.applyAsInt(unbreakingLevel + 1) == 0) {
                consumed++;
            }
        }
        return consumed;
    }

    /**
     * Consumes durability from the supplied damageable tool. Unbreaking reduces
     * the number of durability points consumed. Returns {@code false} when the
     * tool breaks.
     */
    public static boolean consume(Player player, ItemStack tool, int amount) {
        if (amount <= 0 || !isDamageable(tool)) {
            return true;
        }
        int level = unbreakingLevel(tool);
        // Random.nextInt(bound) returns 0..bound-1, which matches what durabilityToConsume expects
        // from its roll.
        int consumed = durabilityToConsume(amount, level, RANDOM::nextInt);
        if (consumed <= 0) {
            return true;
        }
        int max = tool.getType().getMaxDurability();
        int current = readDamage(tool);
        int updated = current + consumed;

        // Reaching the maximum breaks the tool. With max 250 and damage 249, consuming 1 gives
        // 250, so the main hand is cleared, the damage is not written and the method returns
        // false.
        if (updated >= max) {
            breakTool(player);
            return false;
        }

        ItemMeta meta = tool.getItemMeta();
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(updated);
            tool.setItemMeta(meta);
        }
        // The updated stack is placed in the main-hand slot, the same slot that breakTool clears.
        player.getInventory().setItemInMainHand(tool);
        return true;
    }


    /** Returns the Unbreaking level without assuming enchantment constant names. */
    public static int unbreakingLevel(ItemStack tool) {
        // Without a running server, enchantment lookups are skipped and the level is 0.
        if (tool == null || Bukkit.getServer() == null || tool.getEnchantments().isEmpty()) {
            return 0;
        }

        for (Map.Entry<Enchantment, Integer> entry : tool.getEnchantments().entrySet()) {
            Enchantment enchantment = entry.getKey();
            // Only the key's path is compared, so a key with the path unbreaking matches in any
            // namespace, and the first match wins.
            if (enchantment == null || !UNBREAKING_KEY.equals(enchantment.getKey().getKey())) {
                continue;
            }
            return Math.max(0, entry.getValue());
        }
        return 0;
    }

    /** Resolves Silk Touch by enchantment key rather than enum constant. */
    public static boolean hasSilkTouch(ItemStack tool) {
        if (tool == null || Bukkit.getServer() == null || tool.getEnchantments().isEmpty()) {
            return false;
        }

        for (Map.Entry<Enchantment, Integer> entry : tool.getEnchantments().entrySet()) {
            Enchantment enchantment = entry.getKey();
            if (enchantment == null || !SILK_TOUCH_KEY.equals(enchantment.getKey().getKey())) {
                continue;
            }
            // Silk Touch counts as present only with a positive level.
            return entry.getValue() > 0;
        }
        return false;
    }

    private static void breakTool(Player player) {
        player.getInventory().setItemInMainHand(null);
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK,
                SoundCategory.PLAYERS, 1.0f, 1.0f);
    }

    private static int readDamage(ItemStack tool) {
        ItemMeta meta = tool.getItemMeta();
        return meta instanceof Damageable damageable ? damageable.getDamage() : 0;
    }

    /** Material of the player's main-hand item, or {@link Material#AIR}. */
    public static Material mainHandType(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        return item == null ? Material.AIR : item.getType();
    }

    public static boolean isAxe(Material material) {
        if (material == null) {
            return false;
        }
        // Matching is by the suffix of the enum name, so every material ending in _AXE counts,
        // while _PICKAXE names do not end in _AXE.
        return material.name().endsWith("_AXE");
    }

    public static boolean isPickaxe(Material material) {
        if (material == null) {
            return false;
        }
        return material.name().endsWith("_PICKAXE");
    }
}
