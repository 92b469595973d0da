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
 * A configuration read from and written to text, as UTF-8 files.
 */
public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
    }

    /** Writes the configuration to the file, creating its folder. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public void save(String file) throws IOException {
        save(new File(file));
    }

    /** @return the configuration as text */
    public abstract String saveToString();

    /** Replaces the contents with the file's, read as UTF-8. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void load(String file) throws IOException, InvalidConfigurationException {
        load(new File(file));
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
