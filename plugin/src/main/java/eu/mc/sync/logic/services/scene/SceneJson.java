/*
 * Writes strings and optional fields into a StringBuilder for the scene records, and rounds
 * numbers to fixed steps before they are written.
 */
package eu.mc.sync.logic.services.scene;

/**
 * Hand-built JSON helpers for scene records: string escaping, optional fields
 * and rounding of numbers.
 */
final class SceneJson {

    // Rounding steps per unit.
    private static final double POSITION_STEPS = 16.0;
    private static final double ANGLE_STEPS = 10.0;
    private static final double SCALE_STEPS = 1000.0;

    private SceneJson() {
    }

    static void appendString(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only the quote, the backslash and control characters below 0x20 are escaped, the
            // controls as a four-digit hex u escape; all other characters, non-ASCII included, are
            // copied as is.
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    /** A labeled string field, left out entirely when the value is absent. */
    static void appendField(StringBuilder out, String key, String value) {
        if (value == null) {
            return;
        }
        out.append(",\"").append(key).append("\":");
        appendString(out, value);
    }

    static double position(double value) {
        return round(value, POSITION_STEPS);
    }

    static double angle(double value) {
        return round(value, ANGLE_STEPS);
    }

    static double scale(double value) {
        return round(value, SCALE_STEPS);
    }

    private static double round(double value, double steps) {
        // NaN and infinities become 0, as JSON has no literal for them.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }
        // Positions round to 1/16, angles to 0.1, scales to 0.001; a position of 1.03 times 16 is
        // 16.48, rounded to 16, giving 1.0.
        double rounded = Math.round(value * steps) / steps;
        return rounded == 0 ? 0 : rounded;
    }
}
