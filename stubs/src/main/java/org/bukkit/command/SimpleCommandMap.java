// Stand-in for the Bukkit API class org.bukkit.command.SimpleCommandMap: the server's command table.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;

/**
 * Commands by lower-case label. A command is known under its name, its aliases and
 * {@code prefix:name}; the first to claim a bare label keeps it.
 */
public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();
    private final Server server;

    /**
     * Unlike Bukkit, which registers its built-in commands here, this stub starts with an empty
     * table.
     */
    public SimpleCommandMap(Server server) {
        this.server = server;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        // Unlike Bukkit, a command's name never displaces an alias another command claimed first,
        // and aliases get no prefix:alias key.
        boolean registered = claim(command.getName(), command);
        for (String alias : command.getAliases()) {
            claim(alias, command);
        }
        knownCommands.put(prefix + ":" + command.getName().toLowerCase(Locale.ROOT), command);
        return registered;
    }

    private boolean claim(String label, Command command) {
        return knownCommands.putIfAbsent(label.toLowerCase(Locale.ROOT).trim(), command) == null;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 0) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            return false;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, e);
        }
        return true;
    }

    /**
     * Completes a label when the line has no space yet (only labels the sender may use), otherwise
     * the command's last argument.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            String typed = commandLine.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                if (entry.getKey().startsWith(typed) && entry.getValue().testPermissionSilent(sender)) {
                    labels.add("/" + entry.getKey());
                }
            }
            return labels;
        }
        String label = commandLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null) {
            return null;
        }
        if (!target.testPermissionSilent(sender)) {
            return null;
        }
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, label, args);
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /**
     * Each command appears once, in first-registration order; Bukkit instead returns every map
     * value, repeating a command for each label.
     */
    public List<Command> getCommands() {
        return new ArrayList<>(new java.util.LinkedHashSet<>(knownCommands.values()));
    }

    protected Server getServer() {
        return server;
    }
}
