package store.aslynx.survival.protection;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import store.aslynx.survival.config.ConfigManager;
import store.aslynx.survival.config.PluginSettings;

/**
 * Soft protection gate. Break and place checks fire synthetic events and
 * deny the action when another listener cancels them.
 */
public final class ProtectionService {

    private final Plugin plugin;
    private final ConfigManager config;
    private int syntheticDepth;

    public ProtectionService(Plugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Returns {@code true} while a synthetic protection event is being
     * dispatched, so listeners can tell it apart from a real player action.
     */
    public boolean isSyntheticCheck() {
        return syntheticDepth > 0;
    }

    /**
     * A depth counter rather than a boolean, so a listener that starts another check during
     * dispatch does not clear the flag early. The finally block keeps the count balanced even if a
     * listener throws. It is a plain int, so the flag only holds on the thread that fires the
     * events.
     */
    private boolean callSynthetic(Event event) {
        syntheticDepth++;
        try {
            Bukkit.getPluginManager().callEvent(event);
            // An event type that cannot be cancelled is always treated as allowed.
            return event instanceof Cancellable cancellable && cancellable.isCancelled();
        } finally {
            syntheticDepth--;
        }
    }

    /** Returns {@code true} when the player may remove the supplied block. */
    public boolean canBreak(Player player, Block block) {
        if (player == null || block == null
                || !player.isOnline() || !player.isValid()) {
            return false;
        }
        Material type = block.getType();
        // Air and non-block materials are denied without firing any event.
        if (type.isAir() || !type.isBlock()) {
            return false;
        }
        // Never evaluate events against a block whose backing chunk is not
        // loaded; deny instead.
        if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
            return false;
        }

        PluginSettings.Protection protection = config.settings().protection();
        if (protection.requireBreakPermission() && !player.hasPermission("lynxsurvival.use")) {
            return false;
        }
        // With this setting off, only the permission gate applies and no event is fired.
        if (!protection.respectCancelledEvents()) {
            return true;
        }

        BlockBreakEvent event = new BlockBreakEvent(block, player);
        return !callSynthetic(event);
    }

    /** Returns {@code true} when the supplied placement event is permitted. */
    public boolean canPlace(Player player, Block block, ItemStack item) {
        // Unlike canBreak, this has no permission, air or chunk-loaded check. The only gate is the
        // checkPlaceEvents setting.
        if (player == null || block == null
                || !player.isOnline() || !player.isValid()) {
            return false;
        }
        PluginSettings.Protection protection = config.settings().protection();
        if (!protection.checkPlaceEvents()) {
            return true;
        }
        // This snapshots the block as it is now, i.e. the state that the placement would replace.
        BlockState replacedState = block.getState();
        // The block directly below is always used as the clicked block, whatever face the real
        // placement used.
        Block against = block.getRelative(0, -1, 0);
        // A null item becomes an empty stack, so the event never receives null.
        ItemStack hand = item == null ? ItemStack.empty() : item;
        BlockPlaceEvent event = new BlockPlaceEvent(
                block, replacedState, against, hand, player, true, EquipmentSlot.HAND);
        return !callSynthetic(event);
    }

    /**
     * Both the base node and the feature node are required. A null player always fails.
     */
    public boolean hasFeaturePermission(Player player, String node) {
        return player != null
                && player.hasPermission("lynxsurvival.use")
                && player.hasPermission(node);
    }
}
