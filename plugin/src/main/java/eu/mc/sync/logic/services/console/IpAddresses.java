/*
 * Masks IP addresses in console text, so player addresses from login lines do not reach the
 * dashboard. IPv6 goes first, in full form ("0:0:0:0:0:0:0:1") or compressed with "::"; then
 * dotted IPv4. A port after the address stays visible. Times such as 12:34:56 and versions such
 * as 1.21.4 are left alone.
 */
package eu.mc.sync.logic.services.console;

import java.util.regex.Pattern;

final class IpAddresses {

    private static final String HEX = "[0-9a-f]{1,4}";

    /** Full form with eight groups, or any form with "::"; an optional %zone after it. */
    private static final Pattern IPV6 = Pattern.compile("(?i)(?<![\\w:.])(?:(?:" + HEX + ":){7}" + HEX
            + "|" + HEX + "(?::" + HEX + "){0,6}::(?:" + HEX + "(?::" + HEX + "){0,6})?"
            + "|::" + HEX + "(?::" + HEX + "){0,6})(?:%[\\w.]+)?(?![\\w.])");

    private static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    private static final Pattern IPV4 = Pattern.compile("(?<![\\w.])(?:" + OCTET + "\\.){3}" + OCTET + "(?![\\w]|\\.\\d)");

    private IpAddresses() {
    }

    /**
     * The line with every address replaced by the hidden marker; null stays null. For example
     * "Steve[/203.0.113.7:51234] logged in" gives "Steve[/[hidden]:51234] logged in".
     */
    static String redact(String line) {
        if (line == null || line.isEmpty()) {
            return line;
        }
        String clean = line;
        if (clean.indexOf(':') >= 0) {
            clean = IPV6.matcher(clean).replaceAll(Credentials.HIDDEN);
        }
        if (clean.indexOf('.') >= 0) {
            clean = IPV4.matcher(clean).replaceAll(Credentials.HIDDEN);
        }
        return clean;
    }
}
