// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's {@code @EventHandler} methods. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers from LOWEST to MONITOR. */
    void callEvent(Event event);

    /** The loaded plug-in of this name, or null. */
    Plugin getPlugin(String name);
}
