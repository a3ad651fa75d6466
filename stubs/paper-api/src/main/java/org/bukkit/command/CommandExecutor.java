// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.command;

public interface CommandExecutor {
    /** False makes the server print the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
