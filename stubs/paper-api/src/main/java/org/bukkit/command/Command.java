// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.command;

public class Command {
    private final String usage;

    protected Command(String usage) {
        this.usage = usage;
    }

    /** The usage text from plugin.yml, with {@code <command>} standing for the label. */
    public String getUsage() {
        return usage;
    }
}
