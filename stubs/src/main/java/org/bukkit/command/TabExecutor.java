// Stand-in for the Bukkit API interface org.bukkit.command.TabExecutor.
package org.bukkit.command;

/** Both executor and completer of a command. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
