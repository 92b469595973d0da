// Stand-in for the Bukkit API interface org.bukkit.command.TabCompleter.
package org.bukkit.command;

import java.util.List;

/** Offers completions for a plugin command. */
public interface TabCompleter {

    /** @return the completions for the last argument, or null for the server's default (player names) */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
