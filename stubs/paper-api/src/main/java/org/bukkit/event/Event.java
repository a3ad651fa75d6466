// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.event;

public abstract class Event {
}
