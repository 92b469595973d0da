/*
 * Removes Minecraft's section-sign format codes from text: a section sign followed by a colour
 * digit (0-9, a-f), a style letter (k-o), the reset r or the hex-colour marker x, in either case.
 * A section sign followed by anything else is left in place.
 */
package eu.mc.sync.platform;

import java.util.regex.Pattern;

/**
 * Turns formatted game text into plain text.
 */
public final class FormatCodes {

    /**
     * One code. A hex colour (x followed by six coded digits) is a run of seven such codes, so it
     * goes as a whole.
     */
    private static final Pattern CODE = Pattern.compile("\u00a7[0-9a-fk-orxA-FK-ORX]");

    private FormatCodes() {
    }

    /**
     * The text without its format codes.
     *
     * @param text formatted text, may be null
     * @return the plain text, or null for null
     */
    public static String strip(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }
}
