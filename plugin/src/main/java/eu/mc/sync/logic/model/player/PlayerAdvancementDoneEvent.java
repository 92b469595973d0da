/*
 * Immutable value for a completed advancement: player name and advancement key, plus six optional
 * display strings. It is created either through the eight-argument constructor or through builder.
 * The builder gathers the optional strings one setter at a time and hands them to that same
 * constructor in build. The two-argument constructor leaves all display data null. No field is
 * validated or trimmed, and nulls are stored as given. Equality, hash and string form cover all
 * eight fields, so two events that differ only in display data are not equal.
 */
package eu.mc.sync.logic.model.player;

import java.util.Objects;

/**
 * An advancement that a player has just completed, with optional display
 * data: resolved title and description, their raw keys, the icon item id
 * and the frame.
 */
public final class PlayerAdvancementDoneEvent {
    private final String playerName;
    private final String advancementKey;
    private final String title;
    private final String titleKey;
    private final String description;
    private final String descriptionKey;
    private final String icon;
    private final String frame;

    public PlayerAdvancementDoneEvent(String playerName, String advancementKey) {
        // Delegates with six nulls, so the result equals builder(playerName,
        // advancementKey).build() with no setters called.
        this(playerName, advancementKey, null, null, null, null, null, null);
    }

    /**
     * All eight parameters are Strings, so their order matters: title, titleKey, description,
     * descriptionKey, icon, frame. Swapping two of them still compiles.
     */
    public PlayerAdvancementDoneEvent(String playerName, String advancementKey, String title, String titleKey,
                                      String description, String descriptionKey, String icon, String frame) {
        this.playerName = playerName;
        this.advancementKey = advancementKey;
        this.title = title;
        this.titleKey = titleKey;
        this.description = description;
        this.descriptionKey = descriptionKey;
        this.icon = icon;
        this.frame = frame;
    }

    public static Builder builder(String playerName, String advancementKey) {
        return new Builder(playerName, advancementKey);
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getAdvancementKey() {
        return advancementKey;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public String getIcon() {
        return icon;
    }

    public String getFrame() {
        return frame;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlayerAdvancementDoneEvent)) return false;
        PlayerAdvancementDoneEvent other = (PlayerAdvancementDoneEvent) obj;
        // Objects.equals treats two nulls as equal, so events that both leave the same display
        // fields unset can still compare equal.
        return Objects.equals(playerName, other.playerName)
                && Objects.equals(advancementKey, other.advancementKey)
                && Objects.equals(title, other.title)
                && Objects.equals(titleKey, other.titleKey)
                && Objects.equals(description, other.description)
                && Objects.equals(descriptionKey, other.descriptionKey)
                && Objects.equals(icon, other.icon)
                && Objects.equals(frame, other.frame);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal events always hash alike.
        return Objects.hash(playerName, advancementKey, title, titleKey, description, descriptionKey, icon, frame);
    }

    @Override
    public String toString() {
        return "PlayerAdvancementDoneEvent[playerName=" + playerName + ", advancementKey=" + advancementKey
                + ", title=" + title + ", titleKey=" + titleKey + ", description=" + description
                + ", descriptionKey=" + descriptionKey + ", icon=" + icon + ", frame=" + frame + "]";
    }

    /** Fluent assembly for the optional display data. */
    public static final class Builder {
        private final String playerName;
        private final String advancementKey;
        /**
         * Optional fields start null, so any setter that is never called leaves null in the built
         * event.
         */
        private String title;
        private String titleKey;
        private String description;
        private String descriptionKey;
        private String icon;
        private String frame;

        private Builder(String playerName, String advancementKey) {
            this.playerName = playerName;
            this.advancementKey = advancementKey;
        }

        /**
         * Each setter overwrites any earlier value and returns this for chaining. Passing null
         * clears the field again.
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleKey(String titleKey) {
            this.titleKey = titleKey;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder descriptionKey(String descriptionKey) {
            this.descriptionKey = descriptionKey;
            return this;
        }

        public Builder icon(String icon) {
            this.icon = icon;
            return this;
        }

        public Builder frame(String frame) {
            this.frame = frame;
            return this;
        }

        /**
         * Can be called more than once. Each call creates a new event from the builder's current
         * values, so later setter calls do not change events already built.
         */
        public PlayerAdvancementDoneEvent build() {
            return new PlayerAdvancementDoneEvent(playerName, advancementKey, title, titleKey,
                    description, descriptionKey, icon, frame);
        }
    }
}
