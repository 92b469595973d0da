/*
 * Carries timelapse keys from an older properties file next to the configuration into the
 * configuration itself, then comments them out in the older file and reports what happened. find()
 * reads the older file and collects the keys listed by TimelapseSettings.keys() plus the retired
 * onlyWhenEmpty value. For an existing properties configuration, intoProperties() appends only the
 * keys the configuration lacks and updates the loaded Properties; when a fresh template is about
 * to be written, beforeTemplate() and afterTemplate() are called around that write instead.
 * retireAndReport() rewrites the older file and sends the info messages, and yamlSection() with
 * its scalar helpers renders the same values for a YAML configuration. In both flows the older
 * file is rewritten after the configuration holds the values, so a failed write does not lose a
 * setting.
 */
package eu.mc.sync.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Moves the timelapse settings out of their old file ({@value #OLD_FILE}),
 * which sits next to the configuration file, into the configuration file
 * ({@link TimelapseSettings}). The old file's lines are commented out
 * afterwards, and a key the configuration already has is not overwritten.
 */
public final class TimelapseSettingsMove
{
    /** The file the timelapse settings were kept in before. */
    public static final String OLD_FILE = "mc-sync-files.properties";

    private TimelapseSettingsMove()
    {
        // static helpers
    }


    /**
     * What the old {@value #OLD_FILE} held: the timelapse settings found there
     * (keys still prefixed), and the retired {@code onlyWhenEmpty} as written
     * there, or null when absent.
     */
    public static final class Found
    {
        /**
         * Keyed by the full prefixed names, in keys() order because find fills a LinkedHashMap;
         * the YAML writer relies on that order.
         */
        private final Map<String, String> values;
        private final String retired;


        Found(Map<String, String> values, String retired)
        {
            // Wrapped as unmodifiable so callers of values() cannot change the found settings.
            this.values = Collections.unmodifiableMap(values);
            this.retired = retired;
        }

        public Map<String, String> values()
        {
            return(this.values);
        }

        public String retired()
        {
            return(this.retired);
        }

        /** Nothing to move or report. */
        public boolean isEmpty()
        {
            // A file holding only the retired key is not empty: it still has a line to comment out
            // and a message to give.
            return(this.values.isEmpty() && this.retired == null);
        }
    }

    /**
     * Reads the timelapse settings out of the old file. Empty when the file
     * does not exist or cannot be read.
     */
    public static Found find(Path oldFile)
    {
        Map<String, String> values = new LinkedHashMap<>();
        // No file or not a regular file returns an empty Found, which callers treat as nothing to
        // do.
        if (oldFile == null || !Files.isRegularFile(oldFile))
        {
            return(new Found(values, null));
        }
        java.util.Properties properties = new java.util.Properties();
        try
        {
            properties.load(new java.io.StringReader(FileConfig.readText(oldFile)));
        }
        catch (IOException | IllegalArgumentException e)
        {
            return(new Found(values, null));
        }
        // Only the known timelapse keys are taken; every other line of the old file is ignored
        // here and later left untouched by retiredText.
        for (String key : TimelapseSettings.keys())
        {
            String value = properties.getProperty(key);
            if (value != null)
            {
                values.put(key, value);
            }
        }
        return(new Found(values, properties.getProperty(TimelapseSettings.RETIRED_ONLY_WHEN_EMPTY_KEY)));
    }


    /**
     * Moves what the old {@value #OLD_FILE} held into {@code configFile} and
     * its loaded {@code properties}. A key the file already has is not added
     * over it. On a write failure nothing changes, the old file stays
     * untouched and the next start tries again.
     *
     * @param onError receives a message the loader logs as a failure
     * @param onInfo  receives the migration's messages the loader logs as info
     * @return the keys that could not be moved -- empty once the migration
     *         went through (or had nothing to do)
     */
    static java.util.Set<String> intoProperties(Path configFile, java.util.Properties properties,
                                              Consumer<String> onError, Consumer<String> onInfo)
    {
        // The old file is looked up in the same directory as the configuration file.
        Path oldFile = configFile.resolveSibling(OLD_FILE);
        Found found = find(oldFile);
        if (found.isEmpty())
        {
            return(Collections.emptySet());
        }
        String target = String.valueOf(configFile.getFileName());
        List<String> moved = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        Map<String, String> missing = new LinkedHashMap<>();
        // Partitions the found keys: present in the configuration means kept (the configuration
        // wins), absent means moved.
        for (Map.Entry<String, String> entry : found.values().entrySet())
        {
            if (properties.containsKey(entry.getKey()))
            {
                kept.add(entry.getKey());
            }
            else
            {
                missing.put(entry.getKey(), entry.getValue());
                moved.add(entry.getKey());
            }
        }
        String backup = null;
        // When every key was already present nothing is appended and no backup is made, but the
        // old file is still retired below.
        if (!missing.isEmpty())
        {
            try
            {
                backup = String.valueOf(appendTo(configFile, missing).getFileName());
            }
            catch (IOException e)
            {
                // the old file stays as it is; the next start tries the move again
                onError.accept("Could not move the timelapse settings from " + OLD_FILE + " to "
                               + target + ": " + e.getMessage()
                               + ". " + OLD_FILE + " stays as it is; the next start tries again.");
                // Returns the keys that did not land; the in-memory properties and the old file
                // are left unchanged, so the next start sees the same state and retries.
                return(new java.util.LinkedHashSet<>(missing.keySet()));
            }
            // The loaded properties are updated only after the append succeeded, so memory never
            // holds values the file lacks.
            for (Map.Entry<String, String> entry : missing.entrySet())
            {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
        retireAndReport(oldFile, found, moved, kept, target, backup, onError, onInfo);
        return(Collections.emptySet());
    }

    /**
     * Before a fresh template is written: puts what the old file held into the
     * properties the template is written from. {@link #afterTemplate} is the
     * second step.
     */
    static Found beforeTemplate(Path configFile, java.util.Properties properties)
    {
        // Values are copied into the properties unconditionally, since a fresh template has no
        // keys that could win over them.
        Found found = find(configFile.resolveSibling(OLD_FILE));
        for (Map.Entry<String, String> entry : found.values().entrySet())
        {
            properties.setProperty(entry.getKey(), entry.getValue());
        }
        return(found);
    }

    /** The second step once the file was written; a no-op without {@link #beforeTemplate}'s finds. */
    static void afterTemplate(Path configFile, Found found, Consumer<String> onError, Consumer<String> onInfo)
    {
        if (found.isEmpty())
        {
            return;
        }
        // Every found key counts as moved and none as kept, and there is no configuration backup
        // because the template was newly written.
        retireAndReport(configFile.resolveSibling(OLD_FILE), found, new ArrayList<>(found.values().keySet()),
                        Collections.emptyList(), String.valueOf(configFile.getFileName()), null, onError, onInfo);
    }

    /** Backs up the config, then appends the settings to its end; returns the backup. */
    private static Path appendTo(Path configFile, Map<String, String> values) throws IOException
    {
        // The backup is taken before any change, so a failure after this point still leaves a copy
        // of the configuration as it was.
        Path backup = FileConfig.keepBackup(configFile);
        FileConfig.ownerOnly(configFile);
        byte[] old = Files.readAllBytes(configFile);
        String newline = System.lineSeparator();
        // Checks the last raw byte for \n or \r, so both newline styles are recognised.
        boolean endsWithNewline = old.length > 0 && (old[old.length - 1] == '\n'
            || old[old.length - 1] == '\r');
        // If the file lacks a final newline one is added first, then a blank line: "a=1" becomes
        // "a=1", newline, newline, the header comment, then the settings. An empty file gets only
        // the blank line.
        String block = (endsWithNewline || old.length == 0 ? "" : newline) + newline
                + "# Moved here by MC-Sync from " + OLD_FILE
                + ", where the timelapse settings were until now." + newline
                + propertiesBlock(values, newline);
        // APPEND writes only the new block, so the existing text stays byte for byte as it was.
        Files.write(configFile, block.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return(backup);
    }

    /**
     * The moved settings as properties lines, each under its comment from
     * {@link TimelapseSettings}, the values escaped by {@link #escapeValue}.
     */
    static String propertiesBlock(Map<String, String> values, String newline)
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            String comment = TimelapseSettings.comment(entry.getKey());
            if (comment != null)
            {
                // Only known keys get a comment line; that comment starts with "key:", the form
                // isGeneratedComment later recognises.
                text.append("# ").append(comment).append(newline);
            }
            text.append(entry.getKey()).append('=').append(escapeValue(entry.getValue())).append(newline);
        }
        return(text.toString());
    }

    /** Escapes a properties value; anything outside printable ASCII becomes \\uXXXX. */
    static String escapeValue(String value)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case ' ':
                    // Only a leading space is escaped, because Properties.load drops whitespace
                    // before a value; inner spaces are written as they are.
                    out.append(i == 0 ? "\\ " : " ");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                default:
                    if (c >= ' ' && c <= '~')
                    {
                        out.append(c);
                    }
                    else
                    {
                        out.append(String.format(java.util.Locale.ROOT, "\\u%04x", (int)c));
                    }
            }
        }
        return(out.toString());
    }

    /**
     * The settings as a YAML {@code timelapse:} section, the render keys in a
     * {@code render:} sub-map with their "render." prefix cut, each key under
     * its wrapped comment. The render keys must come last.
     */
    public static String yamlSection(Map<String, String> values)
    {
        StringBuilder text = new StringBuilder();
        text.append("# The build timelapse (MC-Sync Premium). Moved here by MC-Sync from ")
            .append(OLD_FILE).append(".\n");
        text.append("timelapse:\n");
        boolean render = false;
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            String key = entry.getKey();
            // Every key is assumed to start with "timelapse."; "timelapse.render.threads" leaves
            // "render.threads" here.
            String rest = key.substring("timelapse.".length());
            String indent = "  ";
            if (rest.startsWith("render."))
            {
                // The render: header is written once, before the first render key.
                if (!render)
                {
                    text.append("  # Rendering the timelapse into a video on this server.\n");
                    text.append("  render:\n");
                    render = true;
                }
                // "render.threads" becomes "threads", indented four spaces under render:.
                rest = rest.substring("render.".length());
                indent = "    ";
            }
            else if (render)
            {
                // A top-level key after the render: block would be read as part of it, so the
                // order is enforced instead of producing wrong YAML.
                throw(new IllegalStateException("render keys must come last: " + key));
            }
            // The comment is wrapped to 96 columns minus the indent; an empty comment for a
            // foreign key yields no comment lines.
            for (String line : wrap(yamlComment(key), 96 - indent.length()))
            {
                text.append(indent).append("# ").append(line).append('\n');
            }
            text.append(indent).append(rest).append(": ").append(yamlScalar(entry.getValue())).append('\n');
        }
        return(text.toString());
    }

    /**
     * A key's comment without its leading "key: ", starting with a capital;
     * empty for a foreign key.
     */
    static String yamlComment(String key)
    {
        String comment = TimelapseSettings.comment(key);
        if (comment == null)
        {
            return("");
        }
        String prefix = key + ": ";
        // Example: "timelapse.enabled: allow the build..." gives "Allow the build...".
        String rest = comment.startsWith(prefix) ? comment.substring(prefix.length()) : comment;
        return(rest.isEmpty() ? rest : Character.toUpperCase(rest.charAt(0)) + rest.substring(1));
    }

    // true/false (in any case) is written as a plain lower-case boolean, so
    // that YAML reads it back as one; anything else as a double-quoted string.
    public static String yamlScalar(String value)
    {
        String trimmed = value.trim();
        // "True " is written as true; the boolean test uses the trimmed value, but the quoted
        // string below keeps the untrimmed value, spaces included.
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed))
        {
            return(trimmed.toLowerCase(java.util.Locale.ROOT));
        }
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '"' || c == '\\')
            {
                // Example: a"b is written as "a\"b", and a backslash is doubled.
                out.append('\\').append(c);
            }
            else if (c == '\n')
            {
                out.append("\\n");
            }
            else if (c == '\t')
            {
                out.append("\\t");
            }
            else if (c < ' ')
            {
                // Other control characters use YAML's \x escape, e.g. carriage return becomes
                // \x0d.
                out.append(String.format(java.util.Locale.ROOT, "\\x%02x", (int)c));
            }
            else
            {
                out.append(c);
            }
        }
        return(out.append('"').toString());
    }

    /**
     * How YAML reads back the scalar {@link #yamlScalar} writes for a value:
     * unchanged, except for true/false, which come back trimmed and in lower
     * case.
     */
    public static String yamlReadsAs(String value)
    {
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed))
        {
            return(trimmed.toLowerCase(java.util.Locale.ROOT));
        }
        return(value);
    }

    private static List<String> wrap(String text, int width)
    {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Greedy wrap on single spaces: repeated spaces collapse, and a word longer than the width
        // sits alone on its own line.
        for (String word : text.split(" "))
        {
            if (word.isEmpty())
            {
                continue;
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > width)
            {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0)
            {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0)
        {
            lines.add(line.toString());
        }
        return(lines);
    }

    /**
     * The old file's text with its timelapse settings commented out and their
     * generated comments dropped; every other line untouched. The text itself
     * when nothing changed.
     */
    static String retiredText(String text, String target)
    {
        // The output keeps the input's newline style; a text with any \r\n is rewritten with \r\n
        // throughout.
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = YamlConfigUpdate.lines(text);
        List<String> gone = new ArrayList<>();
        // The keys to retire are all timelapse keys plus the retired onlyWhenEmpty key.
        java.util.Collections.addAll(gone, TimelapseSettings.keys());
        gone.add(TimelapseSettings.RETIRED_ONLY_WHEN_EMPTY_KEY);
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        int i = 0;
        while (i < lines.size())
        {
            String line = lines.get(i);
            String trimmed = stripLeading(line);
            // Blank lines and # or ! comments carry no key; they pass through except the comment
            // lines propertiesBlock generates for these keys, which are dropped.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!"))
            {
                if (isGeneratedComment(trimmed, gone))
                {
                    changed = true;
                }
                else
                {
                    out.append(line).append(newline);
                }
                i++;
                continue;
            }
            int end = i;
            // Gathers every physical line of a logical line, so a value spread over continuation
            // lines is commented out or kept as one.
            while (end + 1 < lines.size() && continues(lines.get(end)))
            {
                end++;
            }
            String key = keyOf(trimmed);
            if (gone.contains(key))
            {
                // The retired key gets a note pointing to the dashboard; the others name the file
                // they moved to.
                String note = TimelapseSettings.RETIRED_ONLY_WHEN_EMPTY_KEY.equals(key)
                    ? "Now set in the dashboard, per server (MC-Sync): "
                    : "Moved to " + target + " by MC-Sync: ";
                out.append("# ").append(note).append(line).append(newline);
                for (int k = i + 1; k <= end; k++)
                {
                    out.append("# ").append(lines.get(k)).append(newline);
                }
                changed = true;
            }
            else
            {
                for (int k = i; k <= end; k++)
                {
                    out.append(lines.get(k)).append(newline);
                }
            }
            i = end + 1;
        }
        // Returns the same text when nothing matched, so retireAndReport's equals check skips the
        // backup and the write.
        return(changed ? out.toString() : text);
    }

    private static boolean isGeneratedComment(String trimmed, List<String> keys)
    {
        for (String key : keys)
        {
            // Matches "# timelapse.enabled:" and the like; a comment that merely mentions a key
            // further along does not match.
            if (trimmed.startsWith("# " + key + ":"))
            {
                return(true);
            }
        }
        return(false);
    }

    /** Whether a properties line continues on the next one: it ends in an odd number of backslashes. */
    private static boolean continues(String line)
    {
        int count = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
        {
            count++;
        }
        // Example: a line ending in one backslash continues; one ending in two ends with an
        // escaped backslash and does not.
        return(count % 2 == 1);
    }

    /** A properties line's key: its unescaped characters up to the separator. */
    static String keyOf(String trimmed)
    {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++)
        {
            char c = trimmed.charAt(i);
            // An escaped character is taken literally, so time\:x=1 gives the key time:x; a
            // trailing lone backslash is kept as part of the key.
            if (c == '\\' && i + 1 < trimmed.length())
            {
                i++;
                key.append(trimmed.charAt(i));
                continue;
            }
            if (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f')
            {
                break;
            }
            key.append(c);
        }
        return(key.toString());
    }

    private static String stripLeading(String line)
    {
        int i = 0;
        // Skips only space, tab and form feed, the whitespace the properties format allows before
        // a key.
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t'
            || line.charAt(i) == '\f'))
        {
            i++;
        }
        return(line.substring(i));
    }

    /**
     * Comments out the old file's settings (keeping a backup of it) and
     * reports the move. A failure to rewrite the old file is reported through
     * {@code onError} and leaves it in place.
     */
    public static void retireAndReport(Path oldFile, Found found, Collection<String> moved,
                                       Collection<String> kept, String target, String backup,
                                       Consumer<String> onError, Consumer<String> onInfo)
    {
        String oldBackup = null;
        try
        {
            String text = FileConfig.readText(oldFile);
            String retired = retiredText(text, target);
            // The old file is backed up and rewritten only when retiredText changed something.
            if (!retired.equals(text))
            {
                oldBackup = String.valueOf(FileConfig.keepBackup(oldFile).getFileName());
                FileConfig.writeOwnerOnly(oldFile, retired.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (IOException e)
        {
            // The info messages are still sent after this error, but without the old file's
            // backup, since oldBackup stays null.
            onError.accept("Could not comment out the timelapse settings in " + OLD_FILE + ": "
                           + e.getMessage() + ". They are in " + target
                           + " now and no longer read from " + OLD_FILE + ".");
        }
        for (String message : messages(found, moved, kept, target, backup, oldBackup))
        {
            onInfo.accept(message);
        }
    }

    /**
     * The migration's messages, in order: the moved keys, the keys the
     * configuration already had, and the retired
     * {@value TimelapseSettings#RETIRED_ONLY_WHEN_EMPTY_KEY}. The backups are
     * named once, in the first message.
     */
    static List<String> messages(Found found, Collection<String> moved, Collection<String> kept,
                                 String target, String backup, String oldBackup)
    {
        List<String> messages = new ArrayList<>();
        // Example: with backups B and O this is " The previous files are B and O."; with only one
        // of them it names just that one.
        String copies = backup == null && oldBackup == null ? ""
                        : " The previous files are " + (backup == null ? "" : backup
                                              + (oldBackup == null ? "" : " and ")) + (oldBackup == null ? "" : oldBackup)
                          + ".";
        if (!moved.isEmpty())
        {
            messages.add("Moved the timelapse settings " + String.join(", ", moved) + " from " + OLD_FILE
                         + " to " + target + ", where they are read from now; the lines in " + OLD_FILE
                         + " are commented out." + copies);
            // Cleared after use so the backups are named in the first message only.
            copies = "";
        }
        if (!kept.isEmpty())
        {
            messages.add(target + " already had " + String.join(", ", kept) + ", which applies; the line"
                         + (kept.size() == 1 ? "" : "s") + " in " + OLD_FILE + " " + (kept.size() == 1 ? "is" : "are")
                         + " commented out." + copies);
            copies = "";
        }
        if (found.retired() != null)
        {
            // Only false (any case, trimmed) adds the hint; any other old value just reports the
            // move.
            boolean wasOff = "false".equalsIgnoreCase(found.retired().trim());
            messages.add(TimelapseSettings.RETIRED_ONLY_WHEN_EMPTY_KEY + " is now set in the dashboard, per server"
                         + " (timelapse settings, default on); the line in " + OLD_FILE + " is commented out."
                         + (wasOff ? " It said false here: switch it off in the dashboard to keep rendering"
                            + " while players are online." : "") + copies);
        }
        return(messages);
    }
}
