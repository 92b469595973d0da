// Stand-in for the Bukkit API class org.bukkit.command.Command: only the members MC-Sync and the host use.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * A command with a name, aliases, a usage text and an optional permission.
 */
public abstract class Command {

    private final String name;
    private List<String> aliases;
    private String description;
    private String usageMessage;
    private String permission;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases;
    }

    /** Runs the command. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * @return the completions of the last argument; by default the names of online players that
     *         start with it
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) {
            return new ArrayList<>();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : sender.getServer().getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    public String getName() {
        return name;
    }

    /** @return the label the command is known by: here always its name */
    public String getLabel() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = aliases;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** @return whether the sender holds any of the command's {@code ;}-separated permissions, saying nothing */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) {
                return true;
            }
        }
        return false;
    }

    /** Like {@link #testPermissionSilent}, telling the sender when the answer is no. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) {
            return true;
        }
        target.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command."
                + " Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}
