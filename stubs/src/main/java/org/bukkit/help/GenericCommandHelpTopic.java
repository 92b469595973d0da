// Stand-in for the Bukkit API class org.bukkit.help.GenericCommandHelpTopic: help made from a command.
package org.bukkit.help;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** The help a server makes for a command from its description, usage and aliases. */
public class GenericCommandHelpTopic extends HelpTopic {

    protected Command command;

    public GenericCommandHelpTopic(Command command) {
        this.command = command;
        this.name = command.getLabel().startsWith("/") ? command.getLabel() : "/" + command.getLabel();
        String description = command.getDescription();
        int newline = description.indexOf('\n');
        this.shortText = newline < 0 ? description : description.substring(0, newline);
        StringBuilder full = new StringBuilder("Description: ").append(description)
                .append("\nUsage: ").append(command.getUsage().replace("<command>", name.substring(1)));
        if (!command.getAliases().isEmpty()) {
            full.append("\nAliases: ").append(String.join(", ", command.getAliases()));
        }
        this.fullText = full.toString();
    }

    @Override
    public boolean canSee(CommandSender sender) {
        return command.testPermissionSilent(sender);
    }
}
