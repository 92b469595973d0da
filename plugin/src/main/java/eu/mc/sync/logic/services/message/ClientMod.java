/*
 * Holds what a player's client mod reported in its hello (player id, name, mod version and feature
 * flags), with the rich-chat and emoji wishes derived from those flags by exact string matches.
 */
package eu.mc.sync.logic.services.message;

import java.util.List;
import java.util.UUID;

/**
 * What is known about one client mod: name, version and the feature flags it
 * advertised.
 */
public final class ClientMod {

    private final UUID player;
    private final String name;
    private final String modVersion;
    private final List<String> features;

    /**
     * Package-private, so instances come from parsed hellos within this package; the features list
     * is stored as given, not copied.
     */
    ClientMod(UUID player, String name, String modVersion, List<String> features) {
        this.player = player;
        this.name = name;
        this.modVersion = modVersion;
        this.features = features;
    }

    /** @return UUID of the player sitting in front of the client */
    public UUID getPlayer() {
        return player;
    }

    /** @return name of the player */
    public String getName() {
        return name;
    }

    /** @return version of the client mod */
    public String getModVersion() {
        return modVersion;
    }

    /** @return all feature flags the client advertised */
    public List<String> getFeatures() {
        return features;
    }

    /** @return whether the client wants the rich chat data - emoji or media. */
    public boolean wantsRichChat() {
        // Either flag alone is enough: ["media"] wants rich chat but not the emojis.
        return features.contains("emoji") || features.contains("media");
    }

    /** @return whether the client wants the emojis */
    public boolean wantsEmojis() {
        return features.contains("emoji");
    }

    @Override
    public String toString() {
        return "ClientMod[" + name + ", " + modVersion + ", " + features + "]";
    }
}
