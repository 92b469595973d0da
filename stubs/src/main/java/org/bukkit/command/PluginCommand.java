// Stand-in for the Bukkit API class org.bukkit.command.PluginCommand: a plugin.yml command.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * A command declared in a plugin's plugin.yml, run by the executor the plugin sets.
 */
public final class PluginCommand extends Command implements PluginIdentifiableCommand {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        setUsage("");
    }

    /**
     * Runs the executor when the plugin is enabled and the sender holds the permission; when the
     * executor returns false, the usage lines are sent with {@code <command>} replaced by the label.
     */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName(), ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public Plugin getPlugin() {
        return owningPlugin;
    }

    /**
     * Asks the completer (or an executor that also completes); their null, or no completer at all,
     * gives the default completion of player names.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        try {
            if (completer != null) {
                completions = completer.onTabComplete(sender, this, alias, args);
            }
            if (completions == null && executor instanceof TabCompleter) {
                completions = ((TabCompleter) executor).onTabComplete(sender, this, alias, args);
            }
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias
                    + "' in plugin " + owningPlugin.getDescription().getFullName(), ex);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }
}
