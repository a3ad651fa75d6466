/*
 * Runs vein mining when a player breaks a block. It passes the event through a chain of gates: the
 * synthetic-check flag, feature enabled, block listed, sneak activation, per-player toggle,
 * permission, cooldown and held tool. It then finds connected matching blocks with BlockSearch and
 * submits them, without the origin, to the operation queue as one batch. The cooldown is marked
 * after a wrong-tool rejection and after a successful submit, but not when the queue refuses the
 * batch or no extra blocks are found.
 */
package store.aslynx.survival.feature.veinminer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

import store.aslynx.survival.LynxSurvivalToolkit;
import store.aslynx.survival.config.Activation;
import store.aslynx.survival.config.PluginSettings;
import store.aslynx.survival.feature.FeatureType;
import store.aslynx.survival.operation.BlockSearch;
import store.aslynx.survival.operation.QueuedOperation;
import store.aslynx.survival.util.ToolDamage;

public final class VeinMinerService {

    private static final String PERMISSION = "lynxsurvival.veinminer";

    private final LynxSurvivalToolkit plugin;

    public VeinMinerService(LynxSurvivalToolkit plugin) {
        this.plugin = plugin;
    }

    public void handle(final BlockBreakEvent event) {
        if (plugin.protection().isSyntheticCheck()) {
            return;
        }
        PluginSettings settings = plugin.configManager().settings();
        PluginSettings.VeinMiner cfg = settings.veinMiner();
        if (!cfg.enabled()) {
            return;
        }

        Player player = event.getPlayer();
        Block origin = event.getBlock();
        Material originType = origin.getType();

        if (!cfg.blocks().contains(originType)) {
            return;
        }
        // With SNEAK activation only sneaking players trigger the feature; any other activation
        // value passes this check.
        if (cfg.activation() == Activation.SNEAK && !player.isSneaking()) {
            return;
        }
        if (!plugin.toggles().isEnabled(player.getUniqueId(), FeatureType.VEIN_MINER)) {
            return;
        }
        if (!plugin.protection().hasFeaturePermission(player, PERMISSION)) {
            return;
        }

        boolean bypassCooldown = player.hasPermission("lynxsurvival.bypass.cooldown");
        // The bypass permission only skips this check; the cooldown is still marked for such
        // players further down.
        if (!bypassCooldown && plugin.cooldowns().isOnCooldown(player.getUniqueId(), FeatureType.VEIN_MINER)) {
            debug(player, "cooldown active; operation skipped");
            return;
        }

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool.getType().isAir()) {
            return;
        }
        // A failed tool check still marks the cooldown. A repeated wrong-tool break inside the
        // cooldown therefore returns at the cooldown check above, with no second message.
        if (cfg.requireCorrectTool()
                && (!ToolDamage.isPickaxe(tool.getType()) || !origin.isPreferredTool(tool))) {
            debug(player, "tool is not a valid pickaxe for " + originType);
            plugin.cooldowns().mark(player.getUniqueId(), FeatureType.VEIN_MINER, cfg.cooldownMillis());
            plugin.feedback(player, plugin.messages().get("feature.vein-miner.wrong-tool"));
            return;
        }

        // The cap is chosen per player, so a permission can raise it without a config change.
        int maxBlocks = effectiveMaxBlocks(player, cfg);
        // sameTypeOnly with groupOreVariants matches the origin's ore family, and sameTypeOnly
        // alone matches only the origin material. Otherwise any configured block matches, so a
        // vein of one listed material touching another listed material is collected as one.
        final Set<Material> matchSet = cfg.sameTypeOnly()
                ? (cfg.groupOreVariants() ? cfg.oreFamily(originType) : Set.of(originType))
                : cfg.blocks();

        // The search is bounded three ways: visited nodes, accepted blocks and distance from the
        // origin; diagonal switches to 26-neighbour connectivity.
        BlockSearch.Result result = BlockSearch.search(origin, settings.performance().maxSearchNodes(),
                maxBlocks, cfg.diagonal(), settings.performance().maxSearchRadius(), matchSet::contains);

        List<QueuedOperation> operations = new ArrayList<>();
        // Positions are compared by coordinates to drop the origin if the search returned it.
        for (Block block : result.blocks()) {
            if (block.getX() == origin.getX() && block.getY() == origin.getY()
                    && block.getZ() == origin.getZ()) {
                continue; // the originating block has already been broken
            }
            operations.add(QueuedOperation.of(block, FeatureType.VEIN_MINER));
        }
        // Nothing beyond the origin was found, so no cooldown is marked and no message is sent.
        if (operations.isEmpty()) {
            return;
        }

        // A false result means the player's queue already holds the maximum number of batches.
        boolean submitted = plugin.operationQueue().submit(player, operations,
                tool.getType(), cfg.durabilityPerBlock(), FeatureType.VEIN_MINER);
        if (!submitted) {
            plugin.feedback(player, plugin.messages().get("feature.queue-full"));
            return;
        }
        plugin.cooldowns().mark(player.getUniqueId(), FeatureType.VEIN_MINER, cfg.cooldownMillis());
        debug(player, "Vein Miner queued " + operations.size() + " blocks (family="
                + matchSet.size() + " materials)" + (result.truncated() ? " (capped by search limits)" : ""));
    }

    /**
     * Players with bypass.limits get ABSOLUTE_MAX_BLOCKS as the block cap; the node and radius
     * limits from settings still apply to them.
     */
    private int effectiveMaxBlocks(Player player, PluginSettings.VeinMiner cfg) {
        if (player.hasPermission("lynxsurvival.bypass.limits")) {
            return PluginSettings.ABSOLUTE_MAX_BLOCKS;
        }
        return cfg.maxBlocks();
    }

    /**
     * Logs only in debug mode, prefixed with the player's name.
     */
    private void debug(Player player, String message) {
        if (plugin.isDebug()) {
            plugin.getLogger().info("[Debug/VeinMiner] " + player.getName() + ": " + message);
        }
    }
}
