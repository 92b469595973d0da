// Stand-in for the Bukkit API interface org.bukkit.command.CommandMap.
package org.bukkit.command;

import java.util.List;

/** The server's commands by label. */
public interface CommandMap {

    /** Registers a command under its name and aliases, and under {@code prefix:name}. */
    boolean register(String fallbackPrefix, Command command);

    /** @return false when no command has the line's label */
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;

    /** @return the completions of the line's last word, or null when no command has its label */
    List<String> tabComplete(CommandSender sender, String commandLine);

    Command getCommand(String name);
}
