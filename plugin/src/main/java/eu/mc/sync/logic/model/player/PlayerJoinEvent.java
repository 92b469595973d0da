/*
 * Immutable value for a player who joined the server. Only the name is carried; anything else the
 * event needs is read from the platform by name.
 */
package eu.mc.sync.logic.model.player;

import java.util.Objects;

/**
 * A player has joined the server.
 */
public final class PlayerJoinEvent {
    private final String playerName;

    public PlayerJoinEvent(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlayerJoinEvent)) return false;
        return Objects.equals(playerName, ((PlayerJoinEvent) obj).playerName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(playerName);
    }

    @Override
    public String toString() {
        return "PlayerJoinEvent[playerName=" + playerName + "]";
    }
}
