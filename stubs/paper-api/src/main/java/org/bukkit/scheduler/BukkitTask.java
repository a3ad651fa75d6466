// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
