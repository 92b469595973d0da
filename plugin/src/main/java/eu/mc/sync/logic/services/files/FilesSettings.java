/*
 * The file manager's settings on this server, read from mc-sync-files.properties in the plugin's
 * data folder: the master mode, extra hidden paths, whether code files may be changed, the upload
 * limit, the direct (P2P) channel with its STUN servers and port range, and the map share. A value
 * is immutable, so one get() is a consistent snapshot. Source re-reads the file only when its
 * modification time changes, keeps the last values when a read fails, and reports unusable values
 * to its problem sink; such a value keeps its default.
 */
package eu.mc.sync.logic.services.files;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The file manager's settings. Keys and defaults:
 * <ul>
 * <li>{@code files.mode} = {@code write} | {@code read} | {@code off} (default write): what the
 * dashboard may do here at all; the dashboard can only narrow it further.</li>
 * <li>{@code files.hidden}: comma-separated paths, relative to the server folder, the file manager
 * never shows (default none).</li>
 * <li>{@code files.allowCode} (default false): let the dashboard change code and launch files
 * (jars, scripts, mods/, server.properties, ...).</li>
 * <li>{@code files.maxUploadMegabytes} (default 1024): the largest file one upload may bring.</li>
 * <li>{@code files.p2p} (default true): offer direct channels; {@code files.stunServers}, comma
 * separated (default none: host candidates only); {@code files.p2p.portBegin} and
 * {@code files.p2p.portEnd} (default 0, the WebRTC library's own choice).</li>
 * <li>{@code map.share} (default true): share a local BlueMap; {@code map.port} (default 0: read
 * from the map's own web server settings).</li>
 * </ul>
 */
public final class FilesSettings {

    /** What the file manager may do. */
    public enum Mode {
        OFF("off", false), READ("read", false), WRITE("write", true);

        private final String wire;
        private final boolean writing;

        Mode(String wire, boolean writing) {
            this.wire = wire;
            this.writing = writing;
        }

        /** The word of this mode in the settings file and in capabilities. */
        public String wire() {
            return wire;
        }

        public boolean allowsWriting() {
            return writing;
        }
    }


    private final Mode mode;
    private final List<String> hidden;
    private final boolean allowCode;
    private final long maxUploadBytes;
    private final boolean p2p;
    private final List<String> stunServers;
    private final int portRangeBegin;
    private final int portRangeEnd;
    private final boolean mapShare;
    private final int mapPort;

    private FilesSettings(Properties p, Consumer<String> problems) {
        String word = p.getProperty("files.mode", "write").trim().toLowerCase(Locale.ROOT);
        Mode found = null;
        for (Mode m : Mode.values()) {
            if (m.wire.equals(word)) found = m;
        }
        if (found == null) problems.accept("files.mode \"" + word + "\" is not off, read or write; using write.");
        this.mode = found == null ? Mode.WRITE : found;
        this.hidden = list(p.getProperty("files.hidden", ""));
        this.allowCode = "true".equalsIgnoreCase(p.getProperty("files.allowCode", "false").trim());
        this.maxUploadBytes = number(p, "files.maxUploadMegabytes", 1024, 1, 1 << 20, problems) * 1024L * 1024L;
        // Only the word false switches these off, as with the timelapse switches.
        this.p2p = !"false".equalsIgnoreCase(p.getProperty("files.p2p", "true").trim());
        this.stunServers = list(p.getProperty("files.stunServers", ""));
        this.portRangeBegin = (int) number(p, "files.p2p.portBegin", 0, 0, 65535, problems);
        this.portRangeEnd = (int) number(p, "files.p2p.portEnd", 0, 0, 65535, problems);
        this.mapShare = !"false".equalsIgnoreCase(p.getProperty("map.share", "true").trim());
        this.mapPort = (int) number(p, "map.port", 0, 0, 65535, problems);
    }

    /** The settings of an empty file. */
    public static FilesSettings defaults() {
        return new FilesSettings(new Properties(), problem -> { });
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) items.add(item.trim());
        }
        return Collections.unmodifiableList(items);
    }

    /** A whole number within its bounds; anything else is reported and keeps the default. */
    private static long number(Properties p, String key, long fallback, long min, long max,
                               Consumer<String> problems) {
        String value = p.getProperty(key);
        if (value == null || value.trim().isEmpty()) return fallback;
        try {
            long number = Long.parseLong(value.trim());
            if (number >= min && number <= max) return number;
        } catch (NumberFormatException e) {
            // reported below
        }
        problems.accept(key + " \"" + value.trim() + "\" is not a number from " + min + " to " + max
                + "; using " + fallback + ".");
        return fallback;
    }

    public Mode mode() {
        return mode;
    }

    /** The {@code files.hidden} entries, relative to the server folder. */
    public List<String> hidden() {
        return hidden;
    }

    public boolean allowCode() {
        return allowCode;
    }

    public long maxUploadBytes() {
        return maxUploadBytes;
    }

    public boolean p2p() {
        return p2p;
    }

    /** STUN server addresses such as {@code stun:host:port}, in the order given. */
    public List<String> stunServers() {
        return stunServers;
    }

    /** The first local UDP port a direct channel may use; 0 leaves it to the WebRTC library. */
    public int portRangeBegin() {
        return portRangeBegin;
    }

    /** The last local UDP port a direct channel may use; 0 leaves it to the WebRTC library. */
    public int portRangeEnd() {
        return portRangeEnd;
    }

    public boolean mapShare() {
        return mapShare;
    }

    /** The local map web server's port; 0 means unset. */
    public int mapPort() {
        return mapPort;
    }

    /**
     * The settings behind one file, re-read when the file was modified since the last read. A
     * missing file gives the defaults; a file that cannot be read keeps the last values.
     */
    public static final class Source {

        private final File file;
        private final Consumer<String> problems;
        private long seenModified = Long.MIN_VALUE;
        private FilesSettings current = defaults();

        public Source(File file, Consumer<String> problems) {
            this.file = file;
            this.problems = problems;
        }

        public synchronized FilesSettings get() {
            long modified = file.isFile() ? file.lastModified() : -1L;
            if (modified == seenModified) return current;
            if (modified == -1L) {
                current = defaults();
            } else {
                try {
                    Properties properties = new Properties();
                    properties.load(new StringReader(
                            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                    Consumer<String> sink = problem -> problems.accept(file.getName() + ": " + problem);
                    current = new FilesSettings(properties, sink);
                } catch (IOException | RuntimeException e) {
                    problems.accept("Could not read " + file + " (" + e.getMessage()
                            + "); the file manager keeps its last settings.");
                }
            }
            // Recorded after a failed read too, so a broken file is reported once per change.
            seenModified = modified;
            return current;
        }
    }
}
