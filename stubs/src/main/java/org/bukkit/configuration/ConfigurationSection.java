// Stand-in for the Bukkit API interface org.bukkit.configuration.ConfigurationSection.
package org.bukkit.configuration;

import java.util.Set;

/**
 * A map of values addressed by dot-separated paths, where a value may itself be a section.
 */
public interface ConfigurationSection {

    /** @return the keys of this section; with deep, every path below it as well */
    Set<String> getKeys(boolean deep);

    /** @return whether the path has a value here or in the defaults */
    boolean contains(String path);

    String getCurrentPath();

    Configuration getRoot();

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
