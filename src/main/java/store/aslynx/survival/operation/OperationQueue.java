/*
 * Keeps a FIFO queue of operation batches for each player and works through them on a repeating
 * scheduler task, which runs on the server main thread only while any queue exists. Each tick,
 * pump shares one budget of maxOperationsPerTick across players in map order, serving each
 * player's head batch first. A batch ends when it is drained, when the held tool type changes, or
 * when durability consumption fails. Finishing a batch resends air to the client for broken
 * positions and sends a completion message.
 */
package store.aslynx.survival.operation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

import store.aslynx.survival.LynxSurvivalToolkit;
import store.aslynx.survival.feature.FeatureType;
import store.aslynx.survival.util.ToolDamage;

public final class OperationQueue {

    /**
     * Per-batch state: the tool type fixed at submit, the remaining operations and the counters
     * used when the batch is finished.
     */
    private static final class Batch {
        private final UUID playerId;
        private final Material toolType;
        private final Deque<QueuedOperation> operations;
        private final boolean durabilityPerBlock;
        private final FeatureType feature;
        private final List<Location> brokenLocations = new ArrayList<>();
        private int broken;
        /**
         * Counts only broken operations whose consumesDurability is true; this drives the
         * completion message.
         */
        private int brokenDurable;
        private int skipped;
        /**
         * Set by finish so a batch is reported at most once.
         */
        private boolean reported;

        private Batch(UUID playerId, Material toolType, Deque<QueuedOperation> operations,
                      boolean durabilityPerBlock, FeatureType feature) {
            this.playerId = playerId;
            this.toolType = toolType;
            this.operations = operations;
            this.durabilityPerBlock = durabilityPerBlock;
            this.feature = feature;
        }
    }

    private final LynxSurvivalToolkit plugin;
    /**
     * Insertion order decides which player pump serves first. A player whose entry is removed and
     * later re-created moves to the end.
     */
    private final Map<UUID, Deque<Batch>> queues = new LinkedHashMap<>();
    private BukkitTask tickTask;
    /**
     * Running total across all batches and players since construction.
     */
    private long brokenBlocks;

    public OperationQueue(LynxSurvivalToolkit plugin) {
        this.plugin = plugin;
    }

    public int pendingBatches(UUID playerId) {
        Deque<Batch> queue = queues.get(playerId);
        return queue == null ? 0 : queue.size();
    }

    public long brokenBlocksTotal() {
        return brokenBlocks;
    }

    public boolean submit(Player player, List<QueuedOperation> operations, Material toolType,
                          boolean durabilityPerBlock, FeatureType feature) {
        // An empty submission counts as success and creates no queue.
        if (operations.isEmpty()) {
            return true;
        }
        int limit = plugin.configManager().settings().performance().maxQueuedOperationsPerPlayer();
        final UUID playerId = player.getUniqueId();
        final Deque<Batch> queue = queues.computeIfAbsent(playerId, key -> new ArrayDeque<>());
        // The limit counts batches, not blocks: with a limit of 3, a fourth pending batch is
        // refused whatever its size.
        if (queue.size() >= limit) {
            return false;
        }
        // Operations are copied into a new deque, so later changes to the caller's list do not
        // affect the batch.
        queue.add(new Batch(playerId, toolType, new ArrayDeque<>(operations), durabilityPerBlock, feature));
        ensureTicking();
        return true;
    }

    /**
     * Each removed batch is finished, so blocks already broken are still refreshed on the client
     * and reported.
     */
    public void cancel(UUID playerId) {
        Deque<Batch> removed = queues.remove(playerId);
        if (removed != null) {
            Player player = Bukkit.getPlayer(playerId);
            for (Batch batch : removed) {
                finish(player, batch);
            }
        }
        stopIfIdle();
    }

    /**
     * Unlike cancel, this drops batches without finishing them, so no refresh or message is sent.
     */
    public void cancelAll() {
        queues.clear();
        stopIfIdle();
    }

    public List<UUID> pendingPlayers() {
        return new ArrayList<>(queues.keySet());
    }

    private void ensureTicking() {
        if (tickTask != null) {
            return;
        }
        // Starts after one tick and repeats every tick until stopIfIdle cancels it.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::pump, 1L, 1L);
    }

    private void stopIfIdle() {
        if (queues.isEmpty() && tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    private void pump() {
        // The budget is shared, not per player. With a budget of 50, a player whose head batch has
        // 30 operations and whose next has 40 uses 30 then 20, and later players get nothing this
        // tick. Since map order stays the same, the next tick starts with that player again.
        int budget = plugin.configManager().settings().performance().maxOperationsPerTick();
        Iterator<Map.Entry<UUID, Deque<Batch>>> playerIterator = queues.entrySet().iterator();
        while (budget > 0 && playerIterator.hasNext()) {
            Map.Entry<UUID, Deque<Batch>> entry = playerIterator.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            // Offline players' queues are dropped without finish, so no messages are sent.
            if (player == null || !player.isOnline()) {
                playerIterator.remove();
                continue;
            }
            Deque<Batch> batches = entry.getValue();
            while (budget > 0 && !batches.isEmpty()) {
                Batch batch = batches.peek();
                budget = executeBatch(player, batch, budget);
                // A batch leaves the queue only once drained, including when executeBatch cleared
                // it because of a tool switch or a broken tool.
                if (batch.operations.isEmpty()) {
                    batches.poll();
                    finish(player, batch);
                }
            }
            if (batches.isEmpty()) {
                playerIterator.remove();
            }
        }
        stopIfIdle();
    }

    private int executeBatch(Player player, Batch batch, int budget) {
        // Checked on every call, so switching items between ticks cancels the rest. A batch
        // submitted with AIR skips the check.
        Material held = ToolDamage.mainHandType(player);
        if (batch.toolType != Material.AIR && held != batch.toolType) {
            debug(batch.feature, player.getName() + " switched tools ("
                    + batch.toolType + " -> " + held + "); remaining operations cancelled");
            batch.skipped += batch.operations.size();
            batch.operations.clear();
            return budget;
        }

        ItemStack tool = player.getInventory().getItemInMainHand();
        while (budget > 0 && !batch.operations.isEmpty()) {
            QueuedOperation operation = batch.operations.poll();
            if (operation == null) {
                break;
            }
            // The budget is charged for every attempt, including operations that end up skipped.
            budget--;
            if (!apply(player, batch, operation)) {
                batch.skipped++;
            } else {
                batch.broken++;
                batch.brokenLocations.add(operation.block().getLocation());
                if (operation.consumesDurability()) {
                    batch.brokenDurable++;
                }
                brokenBlocks++;
                // The current block is already broken and counted when consumption fails; only the
                // remaining operations are skipped.
                if (batch.durabilityPerBlock && operation.consumesDurability()
                        && !ToolDamage.consume(player, tool, 1)) {
                    plugin.feedback(player, plugin.messages().get("feature.tool-broken"));
                    batch.skipped += batch.operations.size();
                    batch.operations.clear();
                    return budget;
                }
            }
        }
        return budget;
    }

    private boolean apply(Player player, Batch batch, QueuedOperation operation) {
        Block block = operation.block();
        if (block == null) {
            return false;
        }
        // Shifting by 4 gives chunk coordinates: x 37 maps to chunk 2, and x -1 to chunk -1.
        if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
            debug(operation.feature(), "chunk not loaded; 1 block skipped");
            return false;
        }
        // The block must still have the material it had at queue time; anything changed since then
        // is skipped.
        if (block.getType() != operation.expected()) {
            return false;
        }
        if (!plugin.protection().canBreak(player, block)) {
            debug(operation.feature(), "protection denied 1 block at "
                    + block.getX() + "," + block.getY() + "," + block.getZ());
            return false;
        }
        if (operation.dropItems()) {
            ItemStack tool = player.getInventory().getItemInMainHand();
            // No experience is dropped when the tool has Silk Touch.
            boolean dropXp = !ToolDamage.hasSilkTouch(tool);
            // The tool in hand at this moment is used for drops, and its boolean result decides
            // whether the block counts as broken.
            return block.breakNaturally(tool, true, dropXp);
        }
        if (block.getType().isAir()) {
            return false; // already air; nothing to break
        }
        // Without drops the block is replaced with air directly.
        block.setType(Material.AIR, true);
        return true;
    }

    /**
     * Counts are read from the batch, so calling this after a partial run reports only what was
     * broken.
     */
    private void finish(Player player, Batch batch) {
        if (batch.reported) {
            return;
        }
        batch.reported = true;
        if (player != null && player.isOnline()) {
            refreshClientBlocks(player, batch.brokenLocations);
        }
        if (player == null || !player.isOnline()) {
            return;
        }
        // Batches with no durable block broken finish silently.
        if (batch.brokenDurable <= 0) {
            return;
        }
        // For example, brokenDurable 7 reports 8, counting the origin the player broke.
        int total = batch.brokenDurable + 1; // durable blocks incl. origin
        switch (batch.feature) {
            case VEIN_MINER -> plugin.feedback(player, plugin.messages().get("feature.vein-miner.done",
                    Map.of("blocks", String.valueOf(total))));
            case TREE_FELLER -> plugin.feedback(player, plugin.messages().get("feature.tree-feller.done",
                    Map.of("logs", String.valueOf(total))));
            default -> {
            }
        }
    }

    private void refreshClientBlocks(Player player, List<Location> locations) {
        if (locations == null || locations.isEmpty()) {
            return;
        }
        BlockData airData = Material.AIR.createBlockData();
        for (Location loc : locations) {
            // Only positions in the player's current world are resent.
            if (loc != null && loc.getWorld() != null && loc.getWorld().equals(player.getWorld())) {
                player.sendBlockChange(loc, airData);
            }
        }
    }

    private void debug(FeatureType feature, String message) {
        if (plugin.isDebug()) {
            plugin.getLogger().info("[Debug/" + feature.name() + "] " + message);
        }
    }
}
