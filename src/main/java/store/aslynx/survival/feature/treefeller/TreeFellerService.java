package store.aslynx.survival.feature.treefeller;

import java.util.ArrayList;
import java.util.LinkedHashSet;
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

/**
 * Orchestrates tree felling. Collects the connected trunk via a bounded search
 * when eligible, queues it, and optionally clears the surrounding canopy on
 * its own capped pool. Leaf clearance is a bounded local scan near already
 * selected logs only.
 */
public final class TreeFellerService {

    private static final String PERMISSION = "lynxsurvival.treefeller";

    /** Local scan radius used to sweep leaves around each broken log. */
    private static final int LEAF_SCAN_RADIUS = 2;

    private final LynxSurvivalToolkit plugin;

    public TreeFellerService(LynxSurvivalToolkit plugin) {
        this.plugin = plugin;
    }

    /**
     * Inspects a break event for Tree Feller eligibility. The original block
     * break is never cancelled; trunk blocks are handled afterwards.
     */
    public void handle(BlockBreakEvent event) {
        // Breaks fired during the protection helper's synthetic check are ignored, so probes never
        // start a felling.
        if (plugin.protection().isSyntheticCheck()) {
            return;
        }

        PluginSettings settings = plugin.configManager().settings();
        PluginSettings.TreeFeller cfg = settings.treeFeller();
        if (!cfg.enabled()) {
            return;
        }

        Player player = event.getPlayer();
        Block origin = event.getBlock();

        if (!cfg.logs().contains(origin.getType())) {
            return;
        }
        // Only SNEAK activation requires sneaking; other activation modes skip this check.
        if (cfg.activation() == Activation.SNEAK && !player.isSneaking()) {
            return;
        }
        if (!plugin.toggles().isEnabled(player.getUniqueId(), FeatureType.TREE_FELLER)) {
            return;
        }
        if (!plugin.protection().hasFeaturePermission(player, PERMISSION)) {
            return;
        }
        // The bypass permission skips only this check. The cooldown is still marked for these
        // players.
        boolean bypassCooldown = player.hasPermission("lynxsurvival.bypass.cooldown");
        if (!bypassCooldown && plugin.cooldowns().isOnCooldown(player.getUniqueId(), FeatureType.TREE_FELLER)) {
            debug(player, "cooldown active; operation skipped");
            return;
        }

        ItemStack tool = player.getInventory().getItemInMainHand();
        // An empty main hand never fells a tree.
        if (tool.getType().isAir()) {
            return;
        }
        if (cfg.requireCorrectTool() && !ToolDamage.isAxe(tool.getType())) {
            debug(player, "tool is not an axe for " + origin.getType());
            // Marking the cooldown here limits the wrong-tool message to once per cooldown for
            // players without the bypass permission.
            plugin.cooldowns().mark(player.getUniqueId(), FeatureType.TREE_FELLER, cfg.cooldownMillis());
            plugin.feedback(player, plugin.messages().get("feature.tree-feller.wrong-tool"));
            return;
        }

        // A lone log that does not look like part of a trunk is broken normally.
        if (cfg.requireTrunkStructure() && !TreeStructure.isTrunk(origin, cfg.logs())) {
            debug(player, "block is not a tree trunk; normal break only");
            return;
        }

        int maxLogs = effectiveMaxLogs(player, cfg);
        BlockSearch.Result result = BlockSearch.search(
                origin,
                settings.performance().maxSearchNodes(),
                maxLogs,
                false,
                settings.performance().maxSearchRadius(),
                material -> cfg.logs().contains(material));

        List<Block> brokenLogs = new ArrayList<>(result.blocks());

        // Validate the whole candidate tree, not merely the block clicked.
        if (cfg.requireTrunkStructure()
                && cfg.requireLeavesNearby()
                && !TreeStructure.hasCanopyNear(brokenLogs)) {
            debug(player, "no leaves canopy nearby; not considered a tree");
            return;
        }

        List<QueuedOperation> operations = new ArrayList<>();
        // The origin is matched by coordinates only, since the search starts from it.
        for (Block block : brokenLogs) {
            // The origin is broken by the original event; don't queue it again.
            if (block.getX() == origin.getX()
                    && block.getY() == origin.getY()
                    && block.getZ() == origin.getZ()) {
                continue;
            }
            operations.add(QueuedOperation.of(block, FeatureType.TREE_FELLER));
        }

        if (cfg.includeLeaves()) {
            // Leaves are gathered around every selected log, including the origin.
            operations.addAll(collectLeaves(brokenLogs, settings.performance().maxSearchRadius(), maxLogs));
        }

        // For example, a lone log with no leaves queues nothing, so no cooldown is set.
        if (operations.isEmpty()) {
            return;
        }

        boolean submitted = plugin.operationQueue().submit(
                player, operations, tool.getType(), cfg.durabilityPerLog(), FeatureType.TREE_FELLER);
        // A rejected submission leaves the cooldown unmarked, so the player can retry at once.
        if (!submitted) {
            plugin.feedback(player, plugin.messages().get("feature.queue-full"));
            return;
        }

        plugin.cooldowns().mark(player.getUniqueId(), FeatureType.TREE_FELLER, cfg.cooldownMillis());
        debug(player, "Tree Feller queued " + operations.size() + " blocks"
                + (result.truncated() ? " (capped by search limits)" : ""));
    }

    /**
     * Finds leaves around broken logs with a bounded local sweep, capped at
     * three times the log limit and kept within the search radius of the
     * first log.
     */
    private List<QueuedOperation> collectLeaves(List<Block> logs, double maxRadius, int maxLogs) {
        // Allow up to three leaves per permitted log.
        int leafLimit = maxLogs * 3;
        // Squared distances avoid a square root; a radius of 8 compares against 64.
        double radiusSquared = maxRadius * maxRadius;
        // The first search result is the centre of the radius limit. With no logs the loop never
        // runs, so a null anchor yields no leaves.
        Block anchor = logs.isEmpty() ? null : logs.get(0);
        // Scans around neighbouring logs overlap. The coordinate key stops a leaf from being
        // queued twice, and the world check below keeps all keys in one world.
        Set<String> seen = new LinkedHashSet<>();
        List<QueuedOperation> leaves = new ArrayList<>();

        for (Block log : logs) {
            for (int dx = -LEAF_SCAN_RADIUS; dx <= LEAF_SCAN_RADIUS; dx++) {
                for (int dy = -LEAF_SCAN_RADIUS; dy <= LEAF_SCAN_RADIUS; dy++) {
                    for (int dz = -LEAF_SCAN_RADIUS; dz <= LEAF_SCAN_RADIUS; dz++) {
                        // The limit is checked before each candidate, so the result never exceeds
                        // leafLimit. For example, maxLogs 64 allows at most 192 leaves. Each log
                        // scans 5 x 5 x 5 = 125 blocks.
                        if (leaves.size() >= leafLimit) {
                            return leaves;
                        }
                        Block candidate = log.getRelative(dx, dy, dz);
                        if (TreeStructure.isLeaf(candidate.getType())
                                && (anchor == null || candidate.getWorld().equals(anchor.getWorld()))
                                && (anchor == null || candidate.getLocation().distanceSquared(anchor.getLocation()) <= radiusSquared)) {
                            String key = candidate.getX() + ":" + candidate.getY() + ":" + candidate.getZ();
                            if (seen.add(key)) {
                                // Leaves cost no tool durability.
                                leaves.add(QueuedOperation.noDurability(candidate, FeatureType.TREE_FELLER));
                            }
                        }
                    }
                }
            }
        }
        return leaves;
    }

    private int effectiveMaxLogs(Player player, PluginSettings.TreeFeller cfg) {
        if (player.hasPermission("lynxsurvival.bypass.limits")) {
            // This overrides the configured cap and raises the leaf limit to 3072.
            return PluginSettings.ABSOLUTE_MAX_BLOCKS;
        }
        return cfg.maxLogs();
    }

    private void debug(Player player, String message) {
        if (plugin.isDebug()) {
            plugin.getLogger().info("[Debug/TreeFeller] " + player.getName() + ": " + message);
        }
    }
}
