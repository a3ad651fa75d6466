// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.block;

import org.bukkit.Material;

/** A snapshot of a block. */
public interface BlockState {
    Material getType();
}
