/*
 * Immutable value for a player who left the server. Only the name is carried; anything else the
 * event needs is read from the platform by name.
 */
package eu.mc.sync.logic.model.player;

import java.util.Objects;

/**
 * A player has left the server.
 */
public final class PlayerQuitEvent {
    private final String playerName;

    public PlayerQuitEvent(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlayerQuitEvent)) return false;
        return Objects.equals(playerName, ((PlayerQuitEvent) obj).playerName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(playerName);
    }

    @Override
    public String toString() {
        return "PlayerQuitEvent[playerName=" + playerName + "]";
    }
}
