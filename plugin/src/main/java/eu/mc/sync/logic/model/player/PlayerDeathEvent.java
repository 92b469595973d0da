/*
 * Immutable value for a player death: name, death message, and a DeathDetails that is never null.
 * Equality, hash and string form use only the name and message, so two deaths with different
 * details compare equal.
 */
package eu.mc.sync.logic.model.player;

import java.util.Objects;

/**
 * A player has just died, carrying the death message plus the optional
 * structured {@link DeathDetails}.
 */
public final class PlayerDeathEvent {
    private final String playerName;
    private final String deathMessage;
    private final DeathDetails details;

    public PlayerDeathEvent(String playerName, String deathMessage) {
        // Passes null details, which the next constructor replaces with the shared empty instance.
        this(playerName, deathMessage, null);
    }

    public PlayerDeathEvent(String playerName, String deathMessage, DeathDetails details) {
        this.playerName = playerName;
        this.deathMessage = deathMessage;
        // Substituting DeathDetails.none() for null lets callers read the detail getters without a
        // null check. All of them then return null or false.
        this.details = details == null ? DeathDetails.none() : details;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    /** Structured death data, never {@code null} (an empty object when unknown). */
    public DeathDetails getDetails() {
        return details;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlayerDeathEvent)) return false;
        PlayerDeathEvent other = (PlayerDeathEvent) obj;
        return Objects.equals(playerName, other.playerName) && Objects.equals(deathMessage, other.deathMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(playerName, deathMessage);
    }

    @Override
    public String toString() {
        return "PlayerDeathEvent[playerName=" + playerName + ", deathMessage=" + deathMessage + "]";
    }
}
