// Stand-in for the Bukkit API interface org.bukkit.configuration.Configuration.
package org.bukkit.configuration;

/** The root section of a configuration, with an optional set of defaults. */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
