/*
 * Handles /discord by deferring to a /discord command of another enabled plugin when one exists,
 * and otherwise sends this plugin's invite through McSyncCommand.discord. Tab completion makes the
 * same choice and is empty when no other command is found. The other command is looked up again on
 * every call, so plugins enabled or disabled later are taken into account.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

final class DiscordCommand implements CommandExecutor, TabCompleter {

    private static final String NAME = "discord";


    private final JavaPlugin plugin;
    private final McSyncCommon common;


    DiscordCommand(JavaPlugin plugin, McSyncCommon common) {
        this.plugin = plugin;
        this.common = common;
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        PluginCommand other = otherDiscordCommand(this.plugin);
        if (other != null) {
            // That command's own result becomes this executor's result.
            return other.execute(sender, label, args);
        }

        McSyncCommand.discord(this.plugin, this.common, sender);
        return true;
    }


    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        PluginCommand other = otherDiscordCommand(this.plugin);
        return other != null ? other.tabComplete(sender, alias, args) : new ArrayList<>();
    }


    /** The /discord command of another enabled plugin, {@code null} otherwise. */
    static PluginCommand otherDiscordCommand(JavaPlugin self) {
        // This plugin is skipped so its own discord entry is never returned; only JavaPlugin
        // instances are searched because getCommand is declared there.
        for (Plugin plugin : self.getServer().getPluginManager().getPlugins()) {
            if (plugin == self || !plugin.isEnabled() || !(plugin instanceof JavaPlugin)) {
                continue;
            }

            Map<String, Map<String, Object>> commands = plugin.getDescription().getCommands();
            if (commands == null) {
                continue;
            }

            for (Map.Entry<String, Map<String, Object>> entry : commands.entrySet()) {
                // The name matches case-insensitively, and aliases are checked even when the name
                // differs, so a command named dc with the alias discord is found.
                if (NAME.equalsIgnoreCase(entry.getKey()) || hasAlias(entry.getValue())) {
                    PluginCommand command = ((JavaPlugin) plugin).getCommand(entry.getKey());
                    // A declared command that getCommand cannot resolve is passed over, and the
                    // search goes on.
                    if (command != null) {
                        return command;
                    }
                }
            }
        }

        return null;
    }


    @SuppressWarnings("unchecked")
    private static boolean hasAlias(Map<String, Object> command) {
        // Aliases may be a single string or a list; each is trimmed and lower-cased with
        // Locale.ROOT, so " Discord " matches, and any other type never matches.
        Object aliases = command == null ? null : command.get("aliases");
        if (aliases instanceof String) {
            return NAME.equals(((String) aliases).trim().toLowerCase(Locale.ROOT));
        }
        if (aliases instanceof List) {
            for (Object alias : (List<Object>) aliases) {
                if (alias != null && NAME.equals(alias.toString().trim().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

}
