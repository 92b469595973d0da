// Stand-in for the Bukkit API class org.bukkit.configuration.file.FileConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * A configuration read from text, files being read as UTF-8.
 */
public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
    }

    /** Replaces the contents with the file's, read as UTF-8. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }
        reader.close();
        loadFromString(text.toString());
    }

    /** Replaces the contents with those the text describes. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
