// Stand-in for the Bukkit API class org.bukkit.help.HelpTopic.
package org.bukkit.help;

import org.bukkit.command.CommandSender;

/** One help entry: a name, a one-line text and a full text. */
public abstract class HelpTopic {

    protected String name;
    protected String shortText;
    protected String fullText;

    /** @return whether the sender may see this topic */
    public abstract boolean canSee(CommandSender player);

    public String getName() {
        return name;
    }

    public String getShortText() {
        return shortText;
    }

    public String getFullText(CommandSender forWho) {
        return fullText;
    }
}
