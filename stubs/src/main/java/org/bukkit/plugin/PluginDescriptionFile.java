// Stand-in for the Bukkit API class org.bukkit.plugin.PluginDescriptionFile: plugin.yml read with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * What a plugin's plugin.yml says: name, version, main class, description, commands and
 * permissions.
 */
public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;

    /** Reads plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (YAMLException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (!(data instanceof Map)) {
            throw new InvalidDescriptionException("Invalid plugin.yml: not a map");
        }
        Map<?, ?> map = (Map<?, ?>) data;
        // Unlike Bukkit, which refuses a name with characters outside letters, digits, space,
        // underscore, dot and hyphen, this stub checks nothing and only turns spaces into
        // underscores.
        name = required(map, "name").replace(' ', '_');
        version = required(map, "version");
        // Bukkit also refuses a main class inside the org.bukkit package; this stub accepts any
        // value.
        main = required(map, "main");
        description = map.get("description") == null ? null : map.get("description").toString();
        commands = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> value : ((Map<?, ?>) entry.getValue()).entrySet()) {
                        values.put(value.getKey().toString(), value.getValue());
                    }
                }
                commands.put(entry.getKey().toString(), values);
            }
        }
        permissions = new ArrayList<>();
        if (map.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("permissions")).entrySet()) {
                Map<?, ?> values = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : Collections.emptyMap();
                Object def = values.get("default");
                Object text = values.get("description");
                // Only default and description are read, so children are ignored, and an unknown
                // default name falls back to OP where Bukkit throws IllegalArgumentException.
                permissions.add(new Permission(entry.getKey().toString(), text == null ? null : text.toString(),
                        def == null ? null : PermissionDefault.getByName(def.toString())));
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    /** @return name and version, as "MC-Sync v1.0.0" */
    public String getFullName() {
        return name + " v" + version;
    }

    /** @return each declared command's settings (description, usage, aliases, permission, ...) */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
