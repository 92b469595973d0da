// Stand-in for the Bukkit API class org.bukkit.plugin.java.JavaPlugin: config, resources, data folder, logger, commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/**
 * The base class of a plugin's main class. A real server builds it through its plugin class
 * loader; the stand-in server calls {@link #init} right after the no-arg constructor instead.
 */
public abstract class JavaPlugin implements Plugin {

    private boolean isEnabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private FileConfiguration newConfig;
    private File configFile;
    private Logger logger;

    public JavaPlugin() {
    }

    /**
     * Gives the plugin its server, plugin.yml, data folder, jar and class loader (stand-in only:
     * the real server's class loader does this).
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
            ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new PluginLogger(this);
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** @return config.yml from the data folder, read once, with the jar's config.yml as defaults */
    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Reads config.yml from the data folder again; the jar's copy supplies the defaults. */
    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    /** Copies the jar's config.yml into the data folder when no config.yml is there yet. */
    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a resource of the jar into the data folder, keeping an existing file unless replace. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath
                    + "' cannot be found in " + file);
        }
        File outFile = new File(dataFolder, resourcePath);
        outFile.getParentFile().mkdirs();
        try (InputStream source = in) {
            if (!outFile.exists() || replace) {
                try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                    source.transferTo(out);
                }
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    /** @return the resource from the plugin's own class loader, read without caching, or null */
    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /** @return the plugin.yml command of this plugin with that name, or null */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ENGLISH);
        PluginCommand command = getServer().getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = getServer().getPluginCommand(description.getName().toLowerCase(Locale.ENGLISH) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    /**
     * Enables or disables the plugin, calling onEnable or onDisable on a change; the flag changes
     * first (stand-in: public, as the host's plugin manager calls it from another package).
     */
    public final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
