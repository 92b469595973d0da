/*
 * Maps the three standard dimension ids to the short environment names used on the wire, and back
 * again. Anything else maps to null in both directions, so callers must handle null.
 */
package eu.mc.sync.logic.services.scene;

import java.util.Locale;

/** Dimension ids and their wire names. */
public final class Dimensions {

    public static final String OVERWORLD = "minecraft:overworld";
    public static final String NETHER = "minecraft:the_nether";
    public static final String END = "minecraft:the_end";

    private Dimensions() {}

    /** The wire name of a dimension; null for any other. */
    public static String environment(String dimension) {
        if (OVERWORLD.equals(dimension)) return "normal";
        if (NETHER.equals(dimension)) return "nether";
        if (END.equals(dimension)) return "the_end";
        return null;
    }

    /** The dimension id for a wire name. */
    public static String fromEnvironment(String environment) {
        if (environment == null) return null;
        // Upper-casing with Locale.ROOT makes the match case-insensitive and independent of the
        // default locale. So Nether or the_end are accepted and round-trip to their ids.
        switch (environment.toUpperCase(Locale.ROOT)) {
            case "NORMAL":
                return OVERWORLD;
            case "NETHER":
                return NETHER;
            case "THE_END":
                return END;
            default:
                return null;
        }
    }
}
