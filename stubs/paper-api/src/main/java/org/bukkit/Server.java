// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    List<World> getWorlds();

    Logger getLogger();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    PluginCommand getPluginCommand(String name);

    BlockData createBlockData(Material material);
}
