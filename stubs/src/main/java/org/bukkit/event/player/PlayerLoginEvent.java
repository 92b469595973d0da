// Stand-in for the Bukkit API class org.bukkit.event.player.PlayerLoginEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player logs in; a listener may refuse with a kick message. */
public class PlayerLoginEvent extends PlayerEvent {

    private Result result = Result.ALLOWED;
    private String message = "";

    public PlayerLoginEvent(Player player) {
        super(player);
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return message;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    /** The outcome of a login. */
    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }
}
