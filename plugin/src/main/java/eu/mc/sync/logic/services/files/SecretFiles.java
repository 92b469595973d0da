/*
 * The file manager's fixed secret rules. Some paths are never shown at all (a proxy's forwarding
 * secret); some well-known settings files are shown as a masked copy, in which the value of every
 * key that names a password, secret or token reads as a placeholder. Search, archives and reads
 * all see the masked copy. A masked file written back gets its secret values put back wherever
 * the placeholder comes back unchanged, so editing such a file neither leaks nor loses them.
 * Every path here is lowercase, slash-separated and relative to the server folder.
 */
package eu.mc.sync.logic.services.files;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Paths that are never shown, files shown masked, and the masking itself. */
final class SecretFiles {

    /** What a masked value reads as. */
    static final String PLACEHOLDER = "********";

    /** Never visible, with everything below them; their parents cannot be deleted or moved. */
    private static final List<String> FIXED = Arrays.asList(
            "forwarding.secret", "config/forwarding.secret");

    /** Settings files that hold passwords or proxy secrets among ordinary settings. */
    private static final List<String> MASKED = Arrays.asList(
            "server.properties", "paper.yml", "config/paper-global.yml",
            "config/fabricproxy-lite.toml", "plugins/luckperms/config.yml");

    /**
     * One {@code key = value} or {@code key: value} line of a properties, YAML or TOML file:
     * group 1 is everything up to the value, group 2 the key, group 3 the value, group 4 a
     * carriage return.
     */
    private static final Pattern SETTING = Pattern.compile(
            "^(\\s*[\"']?([A-Za-z0-9_.\\-]+)[\"']?\\s*[=:]\\s*)(\\S.*?)(\\r?)$");

    private SecretFiles() {
    }

    static List<String> fixedPaths() {
        return FIXED;
    }

    static boolean isHidden(String lowerRealRelative) {
        for (String path : FIXED) {
            if (lowerRealRelative.equals(path) || lowerRealRelative.startsWith(path + "/")) return true;
        }
        return false;
    }

    static boolean isMasked(String lowerRealRelative) {
        return MASKED.contains(lowerRealRelative);
    }

    /** The content with every secret value replaced by the placeholder (quotes kept). */
    static byte[] mask(String lowerRealRelative, byte[] content) {
        String[] lines = new String(content, StandardCharsets.UTF_8).split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher line = secret(lines[i]);
            if (line != null && !isPlaceholder(line.group(3))) {
                String value = line.group(3);
                char quote = value.charAt(0);
                String masked = (quote == '"' || quote == '\'') && value.length() > 1
                        && value.charAt(value.length() - 1) == quote
                        ? quote + PLACEHOLDER + quote : PLACEHOLDER;
                lines[i] = line.group(1) + masked + line.group(4);
            }
        }
        return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The edited content of a masked file with each secret line whose value is still the
     * placeholder taken back from the current content: the n-th line of a key in the edit gets
     * the n-th line of that key on disk.
     */
    static byte[] unmask(byte[] edited, byte[] current) {
        List<String[]> secrets = new ArrayList<>();
        for (String line : new String(current, StandardCharsets.UTF_8).split("\n", -1)) {
            Matcher matcher = secret(line);
            if (matcher != null) secrets.add(new String[] {matcher.group(2), line});
        }
        String[] lines = new String(edited, StandardCharsets.UTF_8).split("\n", -1);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            Matcher line = secret(lines[i]);
            if (line == null) continue;
            String key = line.group(2);
            seen.add(key);
            if (!isPlaceholder(line.group(3))) continue;
            int n = 0;
            for (String earlier : seen) if (earlier.equals(key)) n++;
            for (String[] original : secrets) {
                if (original[0].equals(key) && --n == 0) {
                    lines[i] = original[1];
                    break;
                }
            }
        }
        return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
    }

    /** The matched line when it sets a password, secret or token, else null. */
    private static Matcher secret(String line) {
        Matcher matcher = SETTING.matcher(line);
        if (!matcher.matches()) return null;
        String key = matcher.group(2).toLowerCase(Locale.ROOT);
        return key.contains("password") || key.contains("secret") || key.contains("token") ? matcher : null;
    }

    private static boolean isPlaceholder(String value) {
        return value.equals(PLACEHOLDER) || value.equals('"' + PLACEHOLDER + '"')
                || value.equals("'" + PLACEHOLDER + "'");
    }
}
