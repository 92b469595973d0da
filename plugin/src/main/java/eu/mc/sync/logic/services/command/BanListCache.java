/*
 * Wraps a ban reader in a one-slot memo, keyed on the file's stamp and on the reading's age.
 * forFile keeps one instance per absolute path in a static map, so every caller of the same file
 * shares one memo. get reads the stamp and the clock first, answers from the memo when both still
 * fit, and otherwise calls the reader and replaces the memo. The clock is injectable so the age
 * rule can be driven without waiting.
 */
package eu.mc.sync.logic.services.command;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Caches the read of a ban file. The last result is reused while the file's length and
 * modification time match the cached stamp and the reading is younger than
 * {@link #MAX_AGE_MILLIS}. Only non-null readings are cached, so a held-back read is retried on
 * the next call.
 */
public final class BanListCache {

    /** A reading older than this is re-read even when the file looks unchanged. */
    static final long MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /** The shared instances, one per absolute file path. */
    private static final Map<String, BanListCache> FILES = new ConcurrentHashMap<String, BanListCache>();

    /** One reading, the file stamp it was read under and the time it was read at. */
    private static final class Reading {
        /**
         * The stamp from stamp(file), taken before the read that produced bans.
         */
        final String stamp;
        /**
         * Clock millis at that read, used for the MAX_AGE_MILLIS check.
         */
        final long at;
        final List<BanEntry> bans;

        Reading(String stamp, long at, List<BanEntry> bans) {
            this.stamp = stamp;
            this.at = at;
            this.bans = bans;
        }
    }

    private final File file;
    /** The real read: the bans, or null to hold the file back. */
    private final Supplier<List<BanEntry>> reader;
    private final LongSupplier clockMillis;

    /**
     * Replaced as one whole Reading, so a reader never pairs one read's stamp with another read's
     * bans. get is not synchronized, so two concurrent misses may both read, and the later
     * assignment wins.
     */
    private volatile Reading last;

    public BanListCache(File file, Supplier<List<BanEntry>> reader) {
        this(file, reader, System::currentTimeMillis);
    }

    BanListCache(File file, Supplier<List<BanEntry>> reader, LongSupplier clockMillis) {
        this.file = file;
        this.reader = reader;
        this.clockMillis = clockMillis;
    }

    /** The process-wide cache for {@code file}, keyed on its absolute path. {@code onProblem} is
     *  used only when the instance is first created. */
    public static BanListCache forFile(final File file, final Consumer<String> onProblem) {
        // Keying on the absolute path makes relative and absolute File objects for one file share
        // an instance. A later call's onProblem is ignored once the instance exists.
        return FILES.computeIfAbsent(file.getAbsolutePath(),
                new java.util.function.Function<String, BanListCache>() {
                    public BanListCache apply(String path) {
                        return new BanListCache(file, new Supplier<List<BanEntry>>() {
                            public List<BanEntry> get() {
                                return BanFile.read(file, onProblem);
                            }
                        });
                    }
                });
    }

    /**
     * The file's bans, or null when it cannot be trusted. A file whose stamp still matches the
     * last reading, when that reading is younger than {@link #MAX_AGE_MILLIS}, answers from memory;
     * everything else re-reads.
     */
    public List<BanEntry> get() {
        // The stamp is taken before the read. If the file changes during the read, the stored
        // stamp is the older one, so the next get sees a mismatch and reads again.
        String stamp = stamp(file);
        long now = clockMillis.getAsLong();
        Reading known = last;
        if (known != null && stamp != null && stamp.equals(known.stamp)
                && now - known.at < MAX_AGE_MILLIS) {
            return known.bans;
        }
        List<BanEntry> bans = reader.get();
        // A held-back read or a missing file clears the memo, so the next get always reads again.
        last = bans != null && stamp != null ? new Reading(stamp, now, bans) : null;
        return bans;
    }

    /** The file's length and modification time, or null when it is not a regular file. */
    static String stamp(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // A 1024-byte file yields "1024:" followed by its modification millis.
        return file.length() + ":" + file.lastModified();
    }
}
