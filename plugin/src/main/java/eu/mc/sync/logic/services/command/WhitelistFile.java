/*
 * Reads player names from whitelist.json by handing a streaming parser to JsonListFile, along with
 * the size limit and an optional debug sink. The parser requires a top-level array and takes the
 * "name" string of each object entry. A list with too many names gives null instead of a partial
 * list.
 */
package eu.mc.sync.logic.services.command;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Reads the names from {@code whitelist.json}, bounded in size and number
 * of names.
 */
public final class WhitelistFile {

    public static final String NAME = "whitelist.json";

    static final long MAX_BYTES = 4L * 1024 * 1024;

    /** Most names read before the list is given up. */
    static final int MAX_NAMES = 20_000;

    private WhitelistFile() {
    }

    public static List<String> read(File file) {
        return read(file, null);
    }

    public static List<String> read(File file, Consumer<String> debug) {
        return JsonListFile.read(file, MAX_BYTES, new JsonListFile.Parser<List<String>>() {
            public List<String> parse(Reader source) throws IOException {
                return names(source);
            }
        }, debug);
    }

    static List<String> names(Reader source) throws IOException {
        JsonReader json = new JsonReader(source);
        json.setLenient(true);
        try {
            // A top-level value that is not an array, or an empty input, yields null.
            if (json.peek() != JsonToken.BEGIN_ARRAY) {
                return null;
            }
        } catch (EOFException e) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        json.beginArray();
        while (json.hasNext()) {
            // The test runs before each further entry, so once 20000 names are kept, any further
            // entry, even one without a name, makes the result null.
            if (names.size() >= MAX_NAMES) {
                // A truncated list is not returned.
                return null;
            }
            String name = nameOfEntry(json);
            // Blank names are dropped, and kept names are trimmed.
            if (name != null && name.trim().length() > 0) {
                names.add(name.trim());
            }
        }
        return names;
    }

    private static String nameOfEntry(JsonReader json) throws IOException {
        if (json.peek() != JsonToken.BEGIN_OBJECT) {
            // Entries that are not objects carry no name.
            json.skipValue();
            return null;
        }
        String name = null;
        json.beginObject();
        while (json.hasNext()) {
            // A "name" whose value is not a string is skipped. If "name" appears more than once,
            // the last string wins.
            if ("name".equals(json.nextName()) && json.peek() == JsonToken.STRING) {
                name = json.nextString();
            } else {
                json.skipValue();
            }
        }
        json.endObject();
        return name;
    }
}
