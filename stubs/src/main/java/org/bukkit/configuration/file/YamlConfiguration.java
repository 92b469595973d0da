// Stand-in for the Bukkit API class org.bukkit.configuration.file.YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration in YAML. Values keep the types SnakeYAML reads (8080 is an Integer, "8080" a
 * String) and nested mappings become sections. A parse error is an InvalidConfigurationException
 * carrying SnakeYAML's message with its line and column.
 */
public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        map.clear();
        if (data == null) {
            return;
        }
        if (!(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                createSection(key, (Map<?, ?>) entry.getValue());
            } else {
                set(key, entry.getValue());
            }
        }
    }

    /** @return the file's configuration; empty, with the problem logged, when it cannot be read */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException e) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** @return the reader's configuration; empty, with the problem logged, when it cannot be read */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
