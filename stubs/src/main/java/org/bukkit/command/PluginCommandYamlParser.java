// Stand-in for the Bukkit API class org.bukkit.command.PluginCommandYamlParser.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Builds a plugin's commands from the {@code commands} section of its plugin.yml.
 */
public final class PluginCommandYamlParser {

    private PluginCommandYamlParser() {
    }

    /** @return one PluginCommand per declared command, with description, usage, aliases and permission */
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        Map<String, Map<String, Object>> map = plugin.getDescription().getCommands();
        if (map == null) {
            return commands;
        }
        // Bukkit's parser skips, with a logged error, any command name or alias that contains a
        // colon. This stub keeps them all.
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> values = entry.getValue();
            if (values != null) {
                Object description = values.get("description");
                Object usage = values.get("usage");
                Object aliases = values.get("aliases");
                Object permission = values.get("permission");
                if (description != null) {
                    command.setDescription(description.toString());
                }
                if (usage != null) {
                    command.setUsage(usage.toString());
                }
                List<String> names = new ArrayList<>();
                if (aliases instanceof List) {
                    for (Object alias : (List<?>) aliases) {
                        names.add(alias.toString());
                    }
                } else if (aliases != null) {
                    names.add(aliases.toString());
                }
                command.setAliases(names);
                if (permission != null) {
                    command.setPermission(permission.toString());
                }
            }
            commands.add(command);
        }
        return commands;
    }
}
