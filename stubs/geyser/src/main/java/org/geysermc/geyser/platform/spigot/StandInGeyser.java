// Stand-in for the Geyser plug-in (not its code): present, and nothing more.
package org.geysermc.geyser.platform.spigot;

import org.bukkit.plugin.java.JavaPlugin;

public final class StandInGeyser extends JavaPlugin {
}
