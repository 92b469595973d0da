/*
 * Writes an API token into the text of a settings file, changing only the token's own line, so
 * comments, order and every other value stay as the user wrote them. inProperties works on the
 * properties file of FileConfig, inYaml on the config.yml of the Bukkit plugin; inYaml reads the
 * structure with YamlConfigUpdate's line parser and gives up (null) where the api section is not
 * plain block style. hasToken tells whether a properties text already held a token.
 */
package eu.mc.sync.config;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts a new API token into a settings file's text, line by line.
 */
public final class ConfigToken {

    private static final String KEY = "api.token";

    /** An uncommented line that sets the token: the key, then a separator or the line's end. */
    private static final Pattern PROPERTY = Pattern.compile("^\\s*api\\.token(?=[\\s=:]|$).*");

    /** First characters of a YAML value that is not a one-line scalar: anchors, aliases, tags, block scalars, flow. */
    private static final String NOT_SCALAR = "&*!|>{[";

    private ConfigToken() {
    }

    /**
     * The properties text with {@code api.token} set to {@code token}: each line that sets the
     * key is replaced, every other line kept; when none does, the key is appended.
     *
     * @param oldText the file's current text, or "" for a file that does not exist yet
     */
    public static String inProperties(String oldText, String token) {
        String newline = oldText.contains("\r\n") ? "\r\n" : oldText.contains("\n") ? "\n" : System.lineSeparator();
        // In a properties value only the backslash needs escaping for the token to load back as written.
        String setting = KEY + "=" + token.replace("\\", "\\\\");
        List<String> lines = YamlConfigUpdate.lines(oldText);
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (PROPERTY.matcher(lines.get(i)).matches()) {
                lines.set(i, setting);
                found = true;
            }
        }
        if (!found) {
            lines.add(setting);
        }
        return join(lines, newline);
    }

    /** Whether the properties text holds a configured token, not a blank or the placeholder. */
    public static boolean hasToken(String oldText) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(oldText));
        } catch (IOException | IllegalArgumentException unreadable) {
            return false;
        }
        return ApiToken.isConfigured(properties.getProperty(KEY, ""));
    }

    /**
     * The config.yml text with {@code api.token} set to {@code token}, quoted so that it always
     * reads as a string. An existing {@code token:} line under {@code api:} gets the new value and
     * keeps its trailing comment; without one the key is added under {@code api:}, and without
     * an api section both are appended. Line endings stay as the file has them.
     *
     * @return the new text, or null when the api section or the token's value is written in a
     *     form that cannot be changed line by line (flow style, anchors, tags, multi-line values)
     */
    public static String inYaml(String currentYaml, String token) {
        String newline = currentYaml.contains("\r\n") ? "\r\n" : "\n";
        String quoted = "'" + token.replace("'", "''") + "'";
        List<String> lines = YamlConfigUpdate.lines(currentYaml);
        YamlConfigUpdate.Node root = YamlConfigUpdate.parse(lines);
        YamlConfigUpdate.Node api = root.child("api");
        if (api == null) {
            lines.add("api:");
            lines.add(spaces(unit(root)) + "token: " + quoted);
            return join(lines, newline);
        }
        // "api: {...}", "api: &anchor" and any other value on the key line are left alone, as is
        // an api written as a sequence.
        if (!api.isBlockSection || (api.children.isEmpty() && api.end != api.keyLine)) {
            return null;
        }
        YamlConfigUpdate.Node old = api.child(KEY);
        if (old == null) {
            // The new key takes the indent of its siblings, or one step in from api.
            int indent = api.children.isEmpty()
                    ? api.indent + unit(root) : api.children.get(0).indent;
            lines.add(api.end + 1, spaces(indent) + "token: " + quoted);
            return join(lines, newline);
        }
        if (old.end != old.keyLine) {
            return null;
        }
        Matcher key = YamlConfigUpdate.KEY.matcher(lines.get(old.keyLine));
        String comment = key.matches() ? trailingComment(key.group(3).trim()) : null;
        if (comment == null) {
            return null;
        }
        // Everything up to and including the colon stays as written.
        lines.set(old.keyLine, lines.get(old.keyLine).substring(0, key.start(3)) + " " + quoted + comment);
        return join(lines, newline);
    }

    /**
     * The comment after a one-line scalar value, with a space before it; "" when there is none,
     * null when the value is not a one-line scalar.
     */
    private static String trailingComment(String value) {
        int end;
        if (value.isEmpty() || value.startsWith("#")) {
            end = 0;
        } else if (NOT_SCALAR.indexOf(value.charAt(0)) >= 0) {
            return null;
        } else if (value.charAt(0) == '\'' || value.charAt(0) == '"') {
            end = closingQuote(value);
        } else {
            // In a plain scalar a comment begins at the first " #".
            int hash = value.indexOf(" #");
            end = hash < 0 ? value.length() : hash;
        }
        if (end < 0) {
            return null; // the quoted value goes on past this line
        }
        String after = value.substring(end).trim();
        return after.isEmpty() ? "" : after.startsWith("#") ? " " + after : null;
    }

    /** The index just past the quote that closes the quoted value, or -1 when it does not close. */
    private static int closingQuote(String value) {
        char quote = value.charAt(0);
        for (int i = 1; i < value.length(); i++) {
            char c = value.charAt(i);
            if (quote == '"' && c == '\\') {
                i++; // an escape sequence
            } else if (c == quote) {
                // In single quotes, a doubled quote stands for one quote character.
                if (quote == '\'' && i + 1 < value.length() && value.charAt(i + 1) == '\'') {
                    i++;
                } else {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /** The file's indentation step: the smallest indent of a nested key, or 2 when there is none. */
    private static int unit(YamlConfigUpdate.Node root) {
        int smallest = smallestIndent(root.children);
        return smallest == Integer.MAX_VALUE ? 2 : smallest;
    }

    private static int smallestIndent(List<YamlConfigUpdate.Node> nodes) {
        int smallest = Integer.MAX_VALUE;
        for (YamlConfigUpdate.Node node : nodes) {
            if (node.indent > 0) {
                smallest = Math.min(smallest, node.indent);
            }
            smallest = Math.min(smallest, smallestIndent(node.children));
        }
        return smallest;
    }

    private static String spaces(int count) {
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < count; i++) {
            spaces.append(' ');
        }
        return spaces.toString();
    }

    /** The lines, each ending in {@code newline}. */
    private static String join(List<String> lines, String newline) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append(newline);
        }
        return text.toString();
    }
}
