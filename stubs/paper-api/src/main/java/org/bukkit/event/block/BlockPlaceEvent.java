// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, BlockState replacedState, Block against, ItemStack item,
                           Player player, boolean canBuild, EquipmentSlot hand) {
        this.placed = placed;
        // Bukkit keeps canBuild apart and starts uncancelled; the other arguments are dropped
        // here.
        this.cancelled = !canBuild;
    }

    public Block getBlockPlaced() {
        return placed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
