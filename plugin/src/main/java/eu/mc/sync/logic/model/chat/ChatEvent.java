/*
 * Immutable value for one chat line a player sent in game: the name and the text as other plugins
 * left it. Equality, hash and string form use both fields.
 */
package eu.mc.sync.logic.model.chat;

import java.util.Objects;

/**
 * A player has written a chat message.
 */
public final class ChatEvent {
    private final String playerName;
    private final String message;

    public ChatEvent(String playerName, String message) {
        this.playerName = playerName;
        this.message = message;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ChatEvent)) return false;
        ChatEvent other = (ChatEvent) obj;
        return Objects.equals(playerName, other.playerName) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(playerName, message);
    }

    @Override
    public String toString() {
        return "ChatEvent[playerName=" + playerName + ", message=" + message + "]";
    }
}
