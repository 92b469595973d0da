// Stand-in for the Bukkit API class org.bukkit.event.player.AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

/**
 * A player is about to log in; fired off the server thread, before the player exists. No listener
 * here refuses at this step (the plugin refuses at the login event), so the result stays ALLOWED.
 */
public class AsyncPlayerPreLoginEvent extends Event {

    private final String name;
    private final UUID uniqueId;

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        super(true);
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public Result getLoginResult() {
        return Result.ALLOWED;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The outcome of a login. */
    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }
}
