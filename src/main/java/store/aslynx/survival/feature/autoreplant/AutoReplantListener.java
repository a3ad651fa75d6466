/*
 * Registers a block break handler at MONITOR priority that skips cancelled breaks and passes every
 * other break unchanged to the auto-replant service, which makes all replant decisions.
 */
package store.aslynx.survival.feature.autoreplant;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Thin listener that forwards block break events to {@link AutoReplantService}.
 */
public final class AutoReplantListener implements Listener {

    private final AutoReplantService service;

    public AutoReplantListener(AutoReplantService service) {
        this.service = service;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHarvest(BlockBreakEvent event) {
        service.handle(event);
    }
}
