// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    EntityType getType();

    Location getLocation();

    void remove();
}
