package store.aslynx.survival.feature.treefeller;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Thin listener that forwards block break events to {@link TreeFellerService}.
 */
public final class TreeFellerListener implements Listener {

    private final TreeFellerService service;

    public TreeFellerListener(TreeFellerService service) {
        this.service = service;
    }

    /**
     * MONITOR with ignoreCancelled means this only sees breaks that no other listener cancelled,
     * so a denied break never starts a felling.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        service.handle(event);
    }
}
