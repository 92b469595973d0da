// Stand-in for the Bukkit API class org.bukkit.plugin.IllegalPluginAccessException.
package org.bukkit.plugin;

/** A disabled plugin tried to use the server. */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
