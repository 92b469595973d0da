// Stand-in for the Bukkit API class org.bukkit.event.player.AsyncPlayerChatEvent.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A player chats. The format takes the display name and the message as its two %s; the message
 * goes to every recipient. No listener here cancels chat or changes it, so it is never cancelled.
 */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private final String message;
    private final String format = "<%1$s> %2$s";
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who, async);
        this.message = message;
        this.recipients = players;
    }

    public String getMessage() {
        return message;
    }

    public String getFormat() {
        return format;
    }

    public Set<Player> getRecipients() {
        return recipients;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
