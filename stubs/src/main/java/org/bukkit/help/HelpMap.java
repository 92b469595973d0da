// Stand-in for the Bukkit API interface org.bukkit.help.HelpMap.
package org.bukkit.help;

import java.util.Collection;

/** The server's help topics, one per command. */
public interface HelpMap {

    Collection<HelpTopic> getHelpTopics();
}
