/*
 * Reads the ban list by handing the file, MAX_BYTES, the parser and onProblem to
 * JsonListFile.read. The parser is entries, which walks the top-level array with a lenient
 * JsonReader. entry turns each object into a BanEntry, keeping only string-valued fields. instant
 * rewrites the file's own date grammar into ISO instants. A null anywhere in the chain means the
 * file is held back, which callers treat differently from an empty list.
 */
package eu.mc.sync.logic.services.command;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Reads {@code banned-players.json} as a stream with a lenient JSON reader. Anything in the array
 * that is not an entry object is passed over, as is any entry without a name. Timestamps come out
 * as ISO-8601 instants.
 */
public final class BanFile {

    public static final String NAME = "banned-players.json";

    /** Files larger than this are not parsed. */
    static final long MAX_BYTES = 4L * 1024 * 1024;

    /** Reaching this many entries holds the file back rather than trusting it. */
    static final int MAX_ENTRIES = 20_000;

    /** The date grammar of the file, and the word used when a ban never expires. */
    private static final String FOREVER = "forever";
    /**
     * The trailing Z expects an offset such as +0000, so a date without one fails to parse and
     * instant turns it into null.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);

    private BanFile() {
    }

    /** The bans behind this file, or null when the file must not be trusted. */
    public static List<BanEntry> read(File file) {
        return read(file, null);
    }

    /** As {@link #read(File)}, passing {@code onProblem} on to the file reader. */
    public static List<BanEntry> read(File file, Consumer<String> onProblem) {
        return JsonListFile.read(file, MAX_BYTES, new JsonListFile.Parser<List<BanEntry>>() {
            @Override
            public List<BanEntry> parse(Reader source) throws IOException {
                return entries(source);
            }
        }, onProblem);
    }

    static List<BanEntry> entries(Reader source) throws IOException {
        JsonReader json = new JsonReader(source);
        // Lenient mode accepts syntax strict JSON rejects, such as comments or single-quoted
        // strings, instead of failing the whole file.
        json.setLenient(true);

        // A top level that is not an array, or an empty file, cannot be this file.
        try {
            if (json.peek() != JsonToken.BEGIN_ARRAY) {
                return null;
            }
        } catch (EOFException e) {
            // peek on a stream with no content throws EOFException rather than returning a token.
            return null;
        }

        List<BanEntry> entries = new ArrayList<>();
        json.beginArray();
        while (json.hasNext()) {
            // The check runs only while another element remains. Exactly 20,000 kept entries are
            // returned, while a 20,001st element of any kind gives null. Skipped values and
            // nameless objects do not count toward the limit.
            if (entries.size() >= MAX_ENTRIES) {
                return null; // cannot be told apart from a cut-off list, so do not publish it
            }
            BanEntry entry = entry(json);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private static BanEntry entry(JsonReader json) throws IOException {
        if (json.peek() != JsonToken.BEGIN_OBJECT) {
            json.skipValue(); // bare values and nested arrays are not bans
            return null;
        }
        String name = null;
        String source = null;
        String created = null;
        String expires = null;
        String reason = null;
        String uuid = null;

        json.beginObject();
        while (json.hasNext()) {
            String key = json.nextName();
            // A field of the wrong shape must not take the entry down with it.
            if (json.peek() != JsonToken.STRING) {
                json.skipValue();
                continue;
            }
            String value = json.nextString();
            if ("name".equals(key)) {
                name = value;
            } else if ("source".equals(key)) {
                source = value;
            } else if ("created".equals(key)) {
                // Both dates go through instant, so an unparseable date becomes null instead of
                // rejecting the entry.
                created = instant(value);
            } else if ("expires".equals(key)) {
                expires = instant(value);
            } else if ("reason".equals(key)) {
                reason = value;
            } else if ("uuid".equals(key)) {
                // A blank uuid is stored as null, matching entries that have no uuid key at all.
                uuid = value.trim().isEmpty() ? null : value.trim();
            }
        }
        json.endObject();

        // Only the name is required. It is trimmed here, while source and reason keep their
        // spacing.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return new BanEntry(name.trim(), source, created, expires, reason, uuid);
    }

    /** A ban date from the file as an ISO-8601 instant. "forever", blank, or anything unparseable
     *  becomes null. */
    static String instant(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // The comparison ignores case, so "Forever" and "FOREVER" also mean no expiry.
        if (trimmed.isEmpty() || FOREVER.equalsIgnoreCase(trimmed)) {
            return null;
        }
        try {
            // toInstant shifts any offset to UTC, so a time given at -0500 comes out five hours
            // later and ending in Z.
            return OffsetDateTime.parse(trimmed, DATE_FORMAT).toInstant().toString();
        } catch (DateTimeException e) {
            return null;
        }
    }
}
