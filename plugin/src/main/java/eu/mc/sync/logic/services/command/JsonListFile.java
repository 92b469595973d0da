/*
 * Reads a size-capped UTF-8 file through the caller's parser and turns every failure into null, so
 * callers only test for a missing result.
 */
package eu.mc.sync.logic.services.command;

import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

final class JsonListFile {
    @FunctionalInterface
    interface Parser<T> {
        T parse(Reader reader) throws IOException;
    }

    /**
     * File names already reported for unexpected runtime errors; shared across threads and never
     * cleared, so each name is reported at most once.
     */
    private static final Set<String> REPORTED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private JsonListFile() {
    }

    static <T> T read(File file, long maxBytes, Parser<T> parser, Consumer<String> debug) {
        // Missing files, directories and files over maxBytes are skipped without opening.
        if (file == null || !file.isFile() || file.length() > maxBytes) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return parser.parse(reader);
        } catch (IOException | JsonParseException e) {
            return null;
        } catch (RuntimeException e) {
            if (debug != null && REPORTED.add(file.getName())) {
                debug.accept("Could not read " + file.getName() + ": " + e);
            }
            return null;
        }
    }
}
