// Stand-in for the Bukkit API class org.bukkit.command.CommandException.
package org.bukkit.command;

/** A command failed with an unhandled exception. */
public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
