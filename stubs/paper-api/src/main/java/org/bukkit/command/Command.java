// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.command;

public class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    /** The usage text from plugin.yml, with {@code <command>} standing for the label. */
    public String getUsage() {
        return usage;
    }
}
