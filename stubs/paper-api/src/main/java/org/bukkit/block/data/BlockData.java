// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
