// Stand-in for the Bukkit API interface org.bukkit.configuration.ConfigurationSection.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of values addressed by dot-separated paths, where a value may itself be a section.
 */
public interface ConfigurationSection {

    /** @return the keys of this section; with deep, every path below it as well */
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    /** @return whether the path has a value here or in the defaults */
    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    /** @return whether the path has a value here, defaults not counted */
    boolean isSet(String path);

    String getCurrentPath();

    String getName();

    Configuration getRoot();

    ConfigurationSection getParent();

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isBoolean(String path);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    List<?> getList(String path);

    boolean isList(String path);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getDefaultSection();

    void addDefault(String path, Object value);
}
