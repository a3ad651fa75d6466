/*
 * Screens each harvest in order: config switch, configured crop list, the player's toggle,
 * permission, crop registry, maturity and the soil block. A passing harvest is left to complete,
 * and a replant task runs on the next tick. That task re-checks the player, chunk, soil and target
 * spot. It retries while the seed is missing, checks placement protection and resets the crop to
 * age 0. It can then take one seed (main hand, then off hand, then the first matching slot),
 * resend the block to the player and send feedback.
 */
package store.aslynx.survival.feature.autoreplant;

import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

import store.aslynx.survival.LynxSurvivalToolkit;
import store.aslynx.survival.config.PluginSettings;
import store.aslynx.survival.feature.FeatureType;

/**
 * Replants supported crops when they are harvested. Replanting is scheduled
 * for the next tick so the original harvest completes normally.
 */
public final class AutoReplantService {

    /**
     * Checked through the protection layer's hasFeaturePermission, not directly on the player.
     */
    private static final String PERMISSION = "lynxsurvival.autoreplant";

    /**
     * Attempts are numbered from 0, so a missing seed causes at most ten re-schedules, two ticks
     * apart.
     */
    private static final int MAX_RETRY_ATTEMPTS = 10;
    private static final long RETRY_INTERVAL_TICKS = 2L;

    private final LynxSurvivalToolkit plugin;

    public AutoReplantService(LynxSurvivalToolkit plugin) {
        this.plugin = plugin;
    }

    /**
     * Inspects a block break for the auto-replant feature. The original
     * harvest is never cancelled; replanting is scheduled one tick later.
     */
    public void handle(BlockBreakEvent event) {
        // While the protection layer reports a synthetic check, the break is ignored, so it can
        // never schedule a replant.
        if (plugin.protection().isSyntheticCheck()) {
            return;
        }

        PluginSettings settings = plugin.configManager().settings();
        PluginSettings.AutoReplant cfg = settings.autoReplant();
        if (!cfg.enabled()) {
            return;
        }

        Player player = event.getPlayer();
        Block block = event.getBlock();
        // The configured crop list filters first; a material listed in config but absent from
        // CropRegistry still reaches the null check below.
        if (!cfg.crops().contains(block.getType())) {
            return;
        }

        if (!plugin.toggles().isEnabled(player.getUniqueId(), FeatureType.AUTO_REPLANT)) {
            return;
        }
        if (!plugin.protection().hasFeaturePermission(player, PERMISSION)) {
            return;
        }

        CropRegistry.Crop crop = CropRegistry.resolve(block.getType());
        if (crop == null) {
            debug(player, "crop outside MVP scope: " + block.getType());
            return;
        }

        // This runs before the break completes, so the block data still carries the harvested
        // crop's age.
        if (!isHarvestable(block, cfg.matureOnly())) {
            debug(player, "crop not mature; normal harvest");
            return;
        }

        // Soil is checked here and again in the scheduled task, because it can change before the
        // next tick.
        if (block.getRelative(0, -1, 0).getType() != crop.soil()) {
            debug(player, "invalid soil for " + block.getType());
            return;
        }

        // This branch only logs; creative players skip the seed through the requireSeed
        // calculation in replantWithRetry.
        if (player.getGameMode() == GameMode.CREATIVE && cfg.requireSeed()) {
            // Creative mode skips seed consumption gracefully.
            debug(player, "creative mode: replanting without consuming item");
        }

        // Replant on the next tick, after the original break has been processed.
        plugin.getServer().getScheduler().runTask(plugin, () ->
                replantWithRetry(player, block, crop, cfg, 0));
    }

    /**
     * Attempts a replant, retrying briefly if the required seed item has not
     * yet been picked up by the player after the harvest drop.
     */
    private void replantWithRetry(Player player, Block block,
                                  CropRegistry.Crop crop,
                                  PluginSettings.AutoReplant cfg,
                                  int attempt) {
        // The task holds the Player reference across ticks, so a player who logged out in the
        // meantime ends the chain.
        if (!player.isOnline()) {
            return;
        }

        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x = 35 gives chunk 2
        // and x = -1 gives chunk -1.
        if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
            debug(player, "chunk not loaded; replanting aborted");
            return;
        }

        if (block.getRelative(0, -1, 0).getType() != crop.soil()) {
            debug(player, "invalid soil; replanting aborted");
            return;
        }

        Material current = block.getType();
        // After the harvest the spot is normally air; a block of the same crop type is also
        // accepted and is reset to age 0 by plant.
        if (!current.isAir() && current != crop.crop()) {
            debug(player, "location not empty (" + current + "); replanting aborted");
            return;
        }

        // Creative players never need a seed, whatever the config says.
        boolean requireSeed = cfg.requireSeed() && player.getGameMode() != GameMode.CREATIVE;
        if (requireSeed && !hasSeed(player, crop)) {
            // Attempts 0 through 9 schedule another try; attempt 10 gives up, and the message then
            // reports (10 + 1) * 2 = 22 ticks.
            if (attempt < MAX_RETRY_ATTEMPTS) {
                plugin.getServer().getScheduler().runTaskLater(plugin,
                        () -> replantWithRetry(player, block, crop, cfg, attempt + 1),
                        RETRY_INTERVAL_TICKS);
                return;
            }
            debug(player, "no seed item after "
                    + ((attempt + 1) * RETRY_INTERVAL_TICKS) + " ticks; normal harvest");
            return;
        }

        // A fresh one-item stack of the seed stands for the item being placed in the protection
        // query.
        if (cfg.respectProtection()
                && !plugin.protection().canPlace(player, block, new ItemStack(crop.seed()))) {
            debug(player, "protection denied replanting");
            return;
        }

        // A false result means the block is not ageable; nothing is consumed and no feedback is
        // sent.
        if (!plant(block, crop)) {
            return;
        }

        // A seed is taken only when both the consume setting and the seed requirement hold; if
        // taking it fails, only a warning is logged and the crop stays planted.
        boolean consumeItem = cfg.consumeSeedOnSuccess() && requireSeed;
        if (consumeItem && !consumeSeed(player, crop)) {
            plugin.getLogger().warning("[AutoReplant] Failed to consume seed item for " + player.getName());
        }

        // Refresh the block state from the server for the player.
        player.sendBlockChange(block.getLocation(), block.getBlockData());

        // The placeholder is the crop block's material name, e.g. WHEAT for wheat or CARROTS for
        // carrots.
        plugin.feedback(player, plugin.messages().get(
                "feature.auto-replant.done", Map.of("crop", crop.crop().name())));
    }

    /**
     * Sets the crop block back to its first growth stage.
     *
     * @return true if the replant succeeded
     */
    private boolean plant(Block block, CropRegistry.Crop crop) {
        // The type change applies physics, while the later age write passes false so it triggers
        // no further physics update.
        block.setType(crop.crop(), true);
        BlockData data = block.getBlockData();
        // A non-ageable result is reported as failure, leaving the block as set by setType.
        if (data instanceof Ageable ageable) {
            ageable.setAge(0);
            block.setBlockData(ageable, false);
            return true;
        }
        return false;
    }

    /**
     * Returns true if the block is an ageable crop and, when {@code matureOnly}
     * is set, fully grown.
     */
    private boolean isHarvestable(Block block, boolean matureOnly) {
        BlockData data = block.getBlockData();
        if (data instanceof Ageable ageable) {
            // Without matureOnly any ageable crop qualifies; with it, wheat at age 7 of 7 passes
            // and at age 5 does not.
            return !matureOnly || ageable.getAge() >= ageable.getMaximumAge();
        }
        return false;
    }

    private boolean hasSeed(Player player, CropRegistry.Crop crop) {
        Material seed = crop.seed();
        // Both hands are checked before the general inventory lookup.
        if (player.getInventory().getItemInMainHand().getType() == seed) {
            return true;
        }
        if (player.getInventory().getItemInOffHand().getType() == seed) {
            return true;
        }
        return player.getInventory().contains(seed);
    }

    /**
     * Consumes a single seed item from the player, preferring the main hand.
     *
     * @return true if a seed was consumed
     */
    private boolean consumeSeed(Player player, CropRegistry.Crop crop) {
        // One seed is taken by priority: main hand, then off hand, then the lowest inventory slot
        // holding that material.
        Material seed = crop.seed();

        if (consumeFromSlot(player, seed, true)) {
            return true;
        }
        if (consumeFromSlot(player, seed, false)) {
            return true;
        }

        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item == null || item.getType() != seed) {
                continue;
            }
            // A stack of one is cleared to null instead of being set to amount zero.
            int remaining = item.getAmount() - 1;
            if (remaining <= 0) {
                player.getInventory().setItem(slot, null);
            } else {
                item.setAmount(remaining);
            }
            return true;
        }
        return false;
    }

    /**
     * After changing the amount, the stack is written back through the matching hand setter.
     */
    private boolean consumeFromSlot(Player player, Material seed, boolean mainHand) {
        ItemStack item = mainHand
                ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        if (item.getType() != seed) {
            return false;
        }
        int remaining = item.getAmount() - 1;
        // A hand stack of one is cleared rather than left at amount zero.
        if (remaining <= 0) {
            if (mainHand) {
                player.getInventory().setItemInMainHand(null);
            } else {
                player.getInventory().setItemInOffHand(null);
            }
        } else {
            item.setAmount(remaining);
            if (mainHand) {
                player.getInventory().setItemInMainHand(item);
            } else {
                player.getInventory().setItemInOffHand(item);
            }
        }
        return true;
    }

    private void debug(Player player, String message) {
        // Messages are only logged while the plugin's debug flag is set, with the player name as
        // prefix.
        if (plugin.isDebug()) {
            plugin.getLogger().info("[Debug/AutoReplant] " + player.getName() + ": " + message);
        }
    }
}
