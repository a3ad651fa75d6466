// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays and periods count server ticks. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs off the server thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
