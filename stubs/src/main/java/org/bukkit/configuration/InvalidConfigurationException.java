// Stand-in for the Bukkit API class org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/**
 * Text that cannot be read as a configuration. Built from a parser error, the message is that
 * error's text, which for SnakeYAML names the {@code line N, column M} of the problem.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
