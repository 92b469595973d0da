// Stand-in for the Bukkit API class org.bukkit.configuration.MemoryConfiguration.
package org.bukkit.configuration;

/** A configuration held in memory, the root of its sections. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    protected Configuration defaults;

    public MemoryConfiguration() {
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }
}
