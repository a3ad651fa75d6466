// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.block;

/** A snapshot of a block. */
public interface BlockState {
}
