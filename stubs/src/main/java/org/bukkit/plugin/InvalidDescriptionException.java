// Stand-in for the Bukkit API class org.bukkit.plugin.InvalidDescriptionException.
package org.bukkit.plugin;

/** A plugin.yml that cannot be read. */
public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
