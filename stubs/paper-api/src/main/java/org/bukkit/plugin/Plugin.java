// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Logger getLogger();

    File getDataFolder();

    Server getServer();

    boolean isEnabled();
}
