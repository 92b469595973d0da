// Stand-in for the Bukkit API interface org.bukkit.command.CommandExecutor.
package org.bukkit.command;

/** Runs a plugin command. */
public interface CommandExecutor {

    /** @return false to have the command's usage shown */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
