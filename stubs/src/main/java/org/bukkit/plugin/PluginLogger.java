// Stand-in for the Bukkit API class org.bukkit.plugin.PluginLogger: a plugin's logger, "[Name] " before each message.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The logger a plugin gets: named after its main class, a child of the server's logger, and
 * prefixing every message with the plugin's name in brackets.
 */
public class PluginLogger extends Logger {

    private final String pluginName;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        pluginName = "[" + context.getDescription().getName() + "] ";
        setParent(context.getServer().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(pluginName + logRecord.getMessage());
        super.log(logRecord);
    }
}
