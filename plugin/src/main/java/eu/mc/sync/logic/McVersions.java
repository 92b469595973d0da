/*
 * Reads and ranks Minecraft release versions written as dotted numbers ("1.21", "1.20.4").
 * parses tells whether a text is such a version, and compare ranks two of them number by number,
 * with a missing number counting as 0.
 */
package eu.mc.sync.logic;

import java.util.regex.Pattern;

/**
 * Minecraft release versions as the version gates of the plugin compare them.
 */
public final class McVersions {

    /**
     * Two or more dot-separated numbers. Each number has at most nine digits, so it always fits an
     * int; snapshots ("24w14a"), pre-releases and "unknown" do not match.
     */
    private static final Pattern RELEASE = Pattern.compile("\\d{1,9}(\\.\\d{1,9})+");

    private McVersions() {
    }

    /**
     * Whether {@code version} is a dotted numeric release version such as "1.21" or "1.12.2".
     *
     * @param version the text to check, may be null
     * @return false for null, blank text, snapshots and anything else that is not such a version
     */
    public static boolean parses(String version) {
        return version != null && RELEASE.matcher(version).matches();
    }

    /**
     * Ranks two release versions number by number; a version with fewer numbers is padded with
     * zeros, so "1.21" equals "1.21.0" and "1.20.4" ranks below "1.21".
     *
     * @return a negative number, zero or a positive number as {@code a} ranks below, equal to or
     *     above {@code b}
     * @throws IllegalArgumentException when either version does not {@link #parses parse}
     */
    public static int compare(String a, String b) {
        int[] left = numbers(a);
        int[] right = numbers(b);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? left[i] : 0;
            int r = i < right.length ? right[i] : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int[] numbers(String version) {
        if (!parses(version)) {
            throw new IllegalArgumentException("Not a Minecraft release version: " + version);
        }
        String[] parts = version.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }
}
