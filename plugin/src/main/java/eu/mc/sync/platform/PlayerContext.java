/*
 * Holds the key names of a player's context map, the fixed key lists each kind of platform fills,
 * and a Builder that collects readings into that map. Builder setters store values as strings in
 * insertion order and drop nulls; build() returns a copy so one builder can keep collecting.
 */
package eu.mc.sync.platform;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The keys of the per-player context {@link PlayerView#playerContext(String)} returns, and a builder that leaves out
 * any value the platform had no reading for.
 */
public final class PlayerContext {

    private PlayerContext()
    {
    }

    /** The player's UUID. */
    public static final String UUID = "uuid";

    /** The player's display name. */
    public static final String DISPLAY_NAME = "displayName";

    /** The name of the world the player stands in. */
    public static final String WORLD = "world";

    /** The dimension the player stands in. */
    public static final String DIMENSION = "dimension";

    /** The player's x block coordinate. */
    public static final String X = "x";

    /** The player's y block coordinate. */
    public static final String Y = "y";

    /** The player's z block coordinate. */
    public static final String Z = "z";

    /** The player's game mode. */
    public static final String GAMEMODE = "gamemode";

    /** The player's health. */
    public static final String HEALTH = "health";

    /** The player's experience level. */
    public static final String LEVEL = "level";

    /** The server the player is currently on. */
    public static final String SERVER = "server";

    /** The context keys a Bukkit-based platform fills. */
    public static final List<String> KEYS_BUKKIT =
            keys(UUID, DISPLAY_NAME, WORLD, DIMENSION, X, Y, Z, GAMEMODE, HEALTH, LEVEL);

    /** The context keys a mod platform fills - the same as Bukkit's without the world name. */
    public static final List<String> KEYS_MOD =
            keys(UUID, DISPLAY_NAME, DIMENSION, X, Y, Z, GAMEMODE, HEALTH, LEVEL);

    /** The context keys a proxy fills. */
    public static final List<String> KEYS_PROXY = keys(UUID, SERVER);

    /** A new, empty builder. */
    public static Builder builder()
    {
        return new Builder();
    }

    private static List<String> keys(String... keys)
    {
        // Arrays.asList is fixed-size and the wrapper forbids changes, so these key lists cannot
        // be altered by callers.
        return Collections.unmodifiableList(Arrays.asList(keys));
    }

    /**
     * Collects the facts read for a player. Every method returns the builder, and null values are left out.
     */
    public static final class Builder {

        /**
         * LinkedHashMap keeps the order the setters were called; setting a key again overwrites
         * the value but keeps its first position.
         */
        private final Map<String, String> context = new LinkedHashMap<>();

        private Builder()
        {
        }

        public Builder uuid(UUID uuid)
        {
            // As a type, UUID here means java.util.UUID; as a value it is the key constant, since
            // type and field names do not clash. A null UUID is left out.
            return put(UUID, uuid == null ? null : uuid.toString());
        }

        public Builder displayName(String displayName)
        {
            return put(DISPLAY_NAME, displayName);
        }

        public Builder world(String world)
        {
            return put(WORLD, world);
        }

        public Builder dimension(String dimension)
        {
            return put(DIMENSION, dimension);
        }

        /**
         * Primitive coordinates are never null, so this always writes all three keys.
         */
        public Builder position(int x, int y, int z)
        {
            put(X, String.valueOf(x));
            put(Y, String.valueOf(y));
            return put(Z, String.valueOf(z));
        }

        public Builder gamemode(String gamemode)
        {
            return put(GAMEMODE, gamemode);
        }

        /**
         * Health arrives as a long, so the caller decides how a fractional value is rounded before
         * it gets here.
         */
        public Builder health(long health)
        {
            return put(HEALTH, String.valueOf(health));
        }

        public Builder level(int level)
        {
            return put(LEVEL, String.valueOf(level));
        }

        public Builder server(String server)
        {
            return put(SERVER, server);
        }

        private Builder put(String key, String value)
        {
            // Only null is dropped; an empty string is still stored under its key.
            if (value != null) {
                context.put(key, value);
            }
            return this;
        }

        /** A copy of the collected values. */
        public Map<String, String> build()
        {
            // The copy is detached, so later setter calls do not change a map already returned.
            return new LinkedHashMap<>(context);
        }
    }
}
