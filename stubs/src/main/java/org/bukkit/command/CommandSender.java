// Stand-in for the Bukkit API interface org.bukkit.command.CommandSender.
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/** Whoever runs a command: the console or a player. */
public interface CommandSender extends Permissible {

    void sendMessage(String message);

    Server getServer();

    String getName();
}
