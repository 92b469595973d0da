/*
 * Holds in one static int which capture kinds clients asked for. observe parses a comma-separated
 * header into bits and replaces the whole value, and wants, wantsRender and radius read it back.
 * Bit 1 is death, bit 2 advancement and bit 4 render. Each kind's radius sits in the byte reached
 * by shifting 8 times the kind's bit, so death uses bits 8 to 15 and advancement bits 16 to 23;
 * reset clears everything.
 */
package eu.mc.sync.logic.services.scene;

import java.util.Locale;

/**
 * Which kinds of scene capture the clients last asked for, with an optional
 * render flag and a radius per kind.
 */
public final class SceneRequests {

    /** A capture taken when a player dies. */
    public static final String DEATH = "death";
    /** A capture taken when a player completes an advancement. */
    public static final String ADVANCEMENT = "advancement";

    /**
     * These bits double as radius byte selectors, 8 × 1 = 8 for death and 8 × 2 = 16 for
     * advancement, keeping both radius bytes clear of the low flag byte.
     */
    private static final int DEATH_BIT = 1;
    private static final int ADVANCEMENT_BIT = 2;

    /** Asks for the requested captures to be rendered as well. */
    public static final String RENDER = "render";

    private static final int RENDER_BIT = 4;

    /**
     * Prefix of a per-kind radius field, {@code radius.<kind>=<value>}; each
     * kind's value sits in its own byte of the flags.
     */
    private static final String RADIUS = "radius.";
    private static final int RADIUS_SHIFT = 8;
    private static final int RADIUS_MASK = 0xFF;

    /** Replaced whole on each announcement, so readers see one consistent value. */
    private static volatile int wanted;

    private SceneRequests() {
    }

    /**
     * Takes a client's announcement, replacing whatever was wanted before. An
     * absent header leaves the previous flags in place.
     */
    public static void observe(String header) {
        if (header == null) {
            return;
        }
        // The value is built fully in parse before this single volatile write, so readers never
        // see a half-parsed mix of old and new flags.
        wanted = parse(header);
    }

    /** Whether a {@code kind} of scene capture is wanted. */
    public static boolean wants(String kind) {
        int bit = bitOf(kind);
        // Unknown kinds map to bit 0 and are never wanted.
        return bit != 0 && (wanted & bit) != 0;
    }

    /** Whether a {@code kind} capture should be rendered as well as described. */
    public static boolean wantsRender(String kind) {
        // Read once into a local so the kind check and the render check come from the same
        // announcement.
        int current = wanted;
        int bit = bitOf(kind);
        return bit != 0 && (current & bit) != 0 && (current & RENDER_BIT) != 0;
    }

    /** The radius asked for a {@code kind}, 0 when none was given. */
    public static int radius(String kind) {
        int bit = bitOf(kind);
        if (bit == 0) {
            return 0;
        }
        // For "death,radius.death=20" the flags are 1 | 20 << 8 = 5121; shifting right by 8 and
        // masking with 0xFF returns 20. A radius is returned even when the kind itself was not
        // asked for, since the two are stored apart.
        return (wanted >>> (RADIUS_SHIFT * bit)) & RADIUS_MASK;
    }

    /** Forgets every request. */
    public static void reset() {
        wanted = 0;
    }

    /**
     * Reads the comma-separated header into flags. Unknown tokens are ignored,
     * radii are clamped to 0..255 and a later radius field for a kind replaces
     * an earlier one.
     */
    static int parse(String header) {
        int bits = 0;
        for (String part : header.split(",")) {
            // Trimmed and lower-cased first, so " Death " and "RADIUS.Death=5" are both
            // recognised.
            String token = part.trim().toLowerCase(Locale.ROOT);
            if (RENDER.equals(token)) {
                bits |= RENDER_BIT;
            } else if (token.startsWith(RADIUS) && token.indexOf('=') > 0) {
                int equals = token.indexOf('=');
                int bit = bitOf(token.substring(RADIUS.length(), equals));
                try {
                    // Values below 0 become 0 and above 255 become 255, so 300 gives 255; a number
                    // too large for an int throws and is ignored, and an unknown kind with a valid
                    // number adds nothing.
                    int radius = Math.max(0, Math.min(RADIUS_MASK,
                            Integer.parseInt(token.substring(equals + 1))));
                    if (bit != 0) {
                        // Clears the kind's byte before OR-ing in the new radius, so
                        // "radius.death=5,radius.death=3" ends with 3.
                        bits = (bits & ~(RADIUS_MASK << (RADIUS_SHIFT * bit)))
                                | (radius << (RADIUS_SHIFT * bit));
                    }
                } catch (NumberFormatException ignored) {
                    // A malformed field is no field.
                }
            } else {
                // Unknown tokens give bit 0 and add nothing.
                bits |= bitOf(token);
            }
        }
        return bits;
    }

    private static int bitOf(String kind) {
        if (DEATH.equals(kind)) {
            return DEATH_BIT;
        }
        if (ADVANCEMENT.equals(kind)) {
            return ADVANCEMENT_BIT;
        }
        return 0;
    }
}
