// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_BREAK
}
