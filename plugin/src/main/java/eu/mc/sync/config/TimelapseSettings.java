/*
 * Turns the timelapse group of a properties file into an immutable value object, and keeps such a
 * value current for one file on disk. The SETTINGS table is the single list of keys, defaults and
 * comments; keys() and comment() read it for the migration and template code. of() parses each key
 * with its own lenient parser, so one bad value falls back to its default and never fails the
 * rest. Source pairs a file with a Reader and caches the parsed settings against the file's
 * modification time, so get() can be called often and parses only after a change; it is
 * synchronized so the cached value and timestamp change together.
 */
package eu.mc.sync.config;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The build timelapse's settings on this server.
 * <p>
 * What is recorded is decided by the dashboard; what is only decided here are
 * <ul>
 * <li><b>enabled</b> -- allow the timelapse here at all (false: nothing is
 * recorded, whatever the dashboard says),</li>
 * <li><b>the reading of region files</b> ({@link #readFiles()}) -- whether a
 * snapshot may include chunks that are not loaded, read straight from the
 * world's files; off, only loaded chunks are recorded,</li>
 * <li><b>rendering</b> -- accepting the download ({@link #acceptDownload()}),
 * the threads, the ffmpeg path, the cache size, {@link #process()}, which
 * decides where the render runs, and the inline render's heap.</li>
 * </ul>
 * The render's {@code onlyWhenEmpty} key is no setting of this server any
 * more: whether a render waits for an empty server is set per server in the
 * dashboard.
 */
public final class TimelapseSettings
{
    /**
     * Property names as they appear in the configuration file; the SETTINGS table and the
     * migration code look settings up by these exact strings.
     */
    public static final String ENABLED_KEY = "timelapse.enabled";
    public static final String READ_FILES_KEY = "timelapse.readFiles";
    public static final String ACCEPT_KEY = "timelapse.render.acceptDownload";
    public static final String THREADS_KEY = "timelapse.render.threads";
    public static final String FFMPEG_KEY = "timelapse.render.ffmpeg";
    public static final String CACHE_KEY = "timelapse.render.cacheMegabytes";
    public static final String PROCESS_KEY = "timelapse.render.process";
    public static final String INLINE_HEAP_KEY = "timelapse.render.inlineHeap";
    /**
     * Not parsed by of(); it is listed only so the migration can find the old line, comment it out
     * and report its value.
     */
    public static final String RETIRED_ONLY_WHEN_EMPTY_KEY = "timelapse.render.onlyWhenEmpty";

    /**
     * The three words process() accepts; any other value is read as PROCESS_AUTO.
     */
    public static final String PROCESS_AUTO = "auto";
    public static final String PROCESS_SEPARATE = "separate";
    public static final String PROCESS_INLINE = "inline";

    /**
     * Cache bounds in megabytes; of() clamps the configured number into [MIN_CACHE_MB,
     * MAX_CACHE_MB] before turning it into bytes.
     */
    static final int DEFAULT_CACHE_MB = 1024;
    static final int MIN_CACHE_MB = 64;
    static final int MAX_CACHE_MB = 65536;
    /**
     * Bounds for a numeric inlineHeap value; "auto" bypasses them and is stored as 0.
     */
    static final int MIN_INLINE_HEAP_MB = 64;
    static final int MAX_INLINE_HEAP_MB = 65536;

    /**
     * The timelapse's keys, their default, and their comment, in this order.
     */
    static final String[][] SETTINGS =
        {
            { ENABLED_KEY, "true",
              "timelapse.enabled: allow the build timelapse (MC-Sync Premium) on this server"
              + " (true/false). The dashboard decides what is recorded; with false nothing is,"
              + " whatever the dashboard says. Snapshots are kept in MC-Sync's folder under"
              + " timelapse/. The timelapse needs Minecraft 26.1 or newer; on an older server"
              + " this does nothing." },
            { READ_FILES_KEY, "true",
              "timelapse.readFiles: let the timelapse read chunks that are not loaded from the"
              + " world's region files (true/false). The files are only read, never written or"
              + " locked, slowly and off the server thread, and no chunk is ever loaded or"
              + " generated for it. With false only loaded chunks are recorded: an area is then"
              + " captured only while players are there." },
            { ACCEPT_KEY, "false",
              "timelapse.render.acceptDownload: render the timelapse on this server (true/false)."
              + " Setting it to true means you accept the Minecraft EULA"
              + " (https://aka.ms/MinecraftEULA): this server then downloads the Minecraft client"
              + " jar for its own version from Mojang (piston-meta.mojang.com, piston-data.mojang.com)"
              + " and, once per version, the libraries it lists (libraries.minecraft.net), to read"
              + " textures and models from. When needed it also fetches player head skins from"
              + " textures.minecraft.net and the jcodec MP4 encoder from Maven Central (checked"
              + " against a fixed SHA-256). Nothing is shared with MC-Sync. With false nothing is"
              + " downloaded and nothing is rendered. Whether a render waits until nobody is online"
              + " is set per server in the dashboard." },
            { THREADS_KEY, "auto",
              "timelapse.render.threads: threads a render may use."
              + " auto (default) is a quarter of the cores, at least one." },
            { FFMPEG_KEY, "auto",
              "timelapse.render.ffmpeg: the ffmpeg used for MP4 and WebM."
              + " auto (default) looks for it on the PATH, off never uses it, anything else is the"
              + " path to the program. Without ffmpeg there is MP4 but no WebM." },
            { CACHE_KEY, String.valueOf(DEFAULT_CACHE_MB),
              "timelapse.render.cacheMegabytes: disk space the render caches (previews, meshes)"
              + " may take (default " + DEFAULT_CACHE_MB + ")." },
            { PROCESS_KEY, PROCESS_AUTO,
              "timelapse.render.process: where the timelapse is rendered."
              + " auto (default) and separate start a second Java process for it, so that its"
              + " garbage collector pauses only that process and never the server; it gets its"
              + " memory from what the machine has free beyond the server's -Xmx, runs at low"
              + " priority and ends after 10 minutes without work. auto renders inside the"
              + " server instead only if no such process can be started here at all (e.g. the"
              + " host forbids it); separate never does."
              + " inline always renders inside the server, as before." },
            { INLINE_HEAP_KEY, "auto",
              "timelapse.render.inlineHeap: megabytes of the server's heap a render inside the"
              + " server may use (process inline, or auto where no separate process can run)."
              + " auto (default) is 256, or a quarter of the heap that is free after a garbage"
              + " collection if that is less. There is no least server heap: the server renders"
              + " inline whenever this slice holds a picture -- about 55 for a preview, 110 for"
              + " 1080p, 130 with shadows -- and the area's size does not matter; more only"
              + " renders faster." }
        };

    /** The keys of the timelapse group, in the order of {@link #SETTINGS}. */
    public static String[] keys()
    {
        // The array follows the row order of SETTINGS, so callers that iterate it (the migration's
        // LinkedHashMap, the YAML writer) keep the non-render keys ahead of the render keys.
        String[] keys = new String[SETTINGS.length];
        for (int i = 0; i < SETTINGS.length; i++)
        {
            keys[i] = SETTINGS[i][0];
        }
        return(keys);
    }

    /** The comment a key carries, or null for a foreign key. */
    static String comment(String key)
    {
        // Linear scan over the handful of rows; the key must match exactly, case included.
        for (String[] setting : SETTINGS)
        {
            if (setting[0].equals(key))
            {
                return(setting[2]);
            }
        }
        return(null);
    }

    /**
     * All fields are final and set once by the private constructor, so an instance can be shared
     * between threads without locking.
     */
    private final boolean enabled;
    private final boolean readFiles;
    private final boolean acceptDownload;
    private final int threads;
    private final String ffmpeg;
    /**
     * Stored in bytes, already clamped: the default 1024 MB becomes 1024 * 1024 * 1024 =
     * 1073741824.
     */
    private final long cacheBytes;
    private final String process;
    /**
     * Zero means "auto" (see inlineHeapMb); any other value lies between 64 MB and 65536 MB, in
     * bytes.
     */
    private final long inlineHeapBytes;


    private TimelapseSettings(boolean enabled, boolean readFiles, boolean acceptDownload, int threads,
                              String ffmpeg, long cacheBytes, String process, long inlineHeapBytes)
    {
        this.enabled = enabled;
        this.readFiles = readFiles;
        this.acceptDownload = acceptDownload;
        this.threads = threads;
        this.ffmpeg = ffmpeg;
        this.cacheBytes = cacheBytes;
        this.process = process;
        this.inlineHeapBytes = inlineHeapBytes;
    }


    /** The settings of an empty file: enabled and reading files, but not rendering. */
    public static TimelapseSettings defaults()
    {
        // Goes through of() with an empty Properties, so every key takes the default passed to
        // getProperty and the defaults exist in one place only.
        return(of(new Properties()));
    }

    /**
     * Parses the timelapse group of a properties file; anything unusable keeps
     * its default, so a broken line never costs the other settings.
     */
    public static TimelapseSettings of(java.util.Properties properties)
    {
        // Only the word false (any case, surrounding spaces ignored) turns these two off; a typo
        // such as "no" leaves them on, as their default is true.
        boolean enabled = !"false".equalsIgnoreCase(properties.getProperty(ENABLED_KEY, "true").trim());
        boolean readFiles = !"false".equalsIgnoreCase(properties.getProperty(READ_FILES_KEY, "true").trim());
        // The reverse rule: only the word true turns the download on, so any typo leaves it off.
        boolean accept = "true".equalsIgnoreCase(properties.getProperty(ACCEPT_KEY, "false").trim());
        long cache = DEFAULT_CACHE_MB;
        try
        {
            // Clamped after parsing: "10" gives 64, "100000" gives 65536; a non-number throws and
            // leaves cache at 1024.
            cache = Math.min(MAX_CACHE_MB,
                             Math.max(MIN_CACHE_MB, Long.parseLong(properties.getProperty(CACHE_KEY,
                                                                                          String.valueOf(DEFAULT_CACHE_MB)).trim())));
        }
        catch (NumberFormatException e)
        {
            // keep the default
        }
        // getProperty is always given a default here, so the helper parsers never get null; the
        // megabyte values are widened to long before multiplying, so 65536 MB does not overflow.
        return(new TimelapseSettings(enabled, readFiles, accept,
                                     threads(properties.getProperty(THREADS_KEY, "auto"),
                                             Runtime.getRuntime().availableProcessors()),
                                     ffmpeg(properties.getProperty(FFMPEG_KEY, "auto")),
                                     cache * 1024L * 1024L,
                                     process(properties.getProperty(PROCESS_KEY, PROCESS_AUTO)),
                                     inlineHeapMb(properties.getProperty(INLINE_HEAP_KEY, "auto")) * 1024L * 1024L));
    }

    /**
     * The inline render's memory slice in megabytes, clamped to its bounds, or
     * 0 for "auto" and anything that is not a number.
     */
    static long inlineHeapMb(String value)
    {
        try
        {
            // Example: "32" is raised to 64, "200" stays 200; "auto" or "" throws
            // NumberFormatException.
            return(Math.min(MAX_INLINE_HEAP_MB, Math.max(MIN_INLINE_HEAP_MB, Long.parseLong(value.trim()))));
        }
        catch (NumberFormatException e)
        {
            // 0 is the marker for "auto"; the clamp above never yields 0, so the two cases stay
            // distinct.
            return(0);
        }
    }

    /**
     * Normalizes an ffmpeg value: empty is "auto", false and off map to "off",
     * anything else is taken to be the program (a path or a command on the
     * PATH).
     */
    static String ffmpeg(String value)
    {
        // Leading and trailing spaces are dropped, so a path is kept only as its trimmed text.
        String trimmed = value.trim();
        if (trimmed.isEmpty())
        {
            return("auto");
        }
        // Example: "OFF" or "false" gives "off", while "ffmpeg" or a path is returned as written
        // after trimming.
        return("false".equalsIgnoreCase(trimmed) || "off".equalsIgnoreCase(trimmed)) ? "off" : trimmed;
    }

    /** Normalizes a process value; anything unknown is auto, never inline. */
    static String process(String value)
    {
        // Locale.ROOT keeps the lower-casing independent of the machine's locale; "INLINE "
        // becomes "inline", and "foo" falls through to "auto".
        String word = value.trim().toLowerCase(java.util.Locale.ROOT);
        return(PROCESS_INLINE.equals(word) || PROCESS_SEPARATE.equals(word) ? word : PROCESS_AUTO);
    }

    /**
     * The thread count: the key's number, at least one and at most the cores,
     * or a quarter of the cores (at least one) for "auto" and anything
     * unusable.
     */
    public static int threads(String value, int cores)
    {
        // Guards against a core count of 0 or below, so the results below are never less than 1.
        int all = Math.max(1, cores);
        try
        {
            // An explicit number is clamped into [1, cores]: with 8 cores, "32" gives 8 and "0"
            // gives 1.
            return(Math.min(all, Math.max(1, Integer.parseInt(value.trim()))));
        }
        catch (NumberFormatException e)
        {
            // The auto path, also taken for any non-number: 8 cores give 2, 3 cores give max(1, 0)
            // = 1.
            return(Math.max(1, all / 4));
        }
    }


    public boolean enabled()
    {
        return(this.enabled);
    }

    public boolean readFiles()
    {
        return(this.readFiles);
    }

    public boolean acceptDownload()
    {
        return(this.acceptDownload);
    }

    public int threads()
    {
        return(this.threads);
    }

    public String ffmpeg()
    {
        return(this.ffmpeg);
    }

    public long cacheBytes()
    {
        return(this.cacheBytes);
    }

    public String process()
    {
        return(this.process);
    }

    public long inlineHeapBytes()
    {
        return(this.inlineHeapBytes);
    }


    /**
     * The timelapse settings behind a file: re-read when the file was modified
     * since the last read. A missing file gives the defaults; a file that
     * cannot be read keeps the last values.
     */
    public static final class Source
    {
        /** Reads the file into plain properties. */
        public interface Reader
        {
            Properties read(File file) throws IOException;
        }

        private final File file;
        private final Reader reader;
        /**
         * Starts at a value that neither lastModified() nor the -1 used for a missing file
         * produces here, so the first get() always reads or resets.
         */
        private long seenModified = Long.MIN_VALUE;
        /**
         * Until get() runs, current already holds the defaults rather than null.
         */
        private TimelapseSettings current = defaults();


        public Source(File file, Reader reader)
        {
            this.file = file;
            this.reader = reader;
        }

        /** A source reading the file as properties text. */
        public static Source properties(File file)
        {
            // The default Reader: FileConfig.readText loads the file as text, and Properties.load
            // then parses it from a StringReader.
            return(new Source(file, new Reader()
            {
                @Override
                public Properties read(File file) throws IOException
                {
                    java.util.Properties properties = new java.util.Properties();
                    properties.load(new java.io.StringReader(eu.mc.sync.config.FileConfig.readText(file.toPath())));
                    return(properties);
                }
            }));
        }

        public File file()
        {
            return(this.file);
        }

        public synchronized TimelapseSettings get()
        {
            // A missing file or a directory maps to -1, separate from any modification time the
            // file can report.
            long modified = this.file.isFile() ? this.file.lastModified() : -1L;
            // Unchanged timestamp: return the cached value without touching the file.
            if (modified == this.seenModified)
            {
                return(this.current);
            }
            // The file vanished: fall back to the defaults and remember -1, so later calls return
            // them until the file appears.
            if (modified == -1L)
            {
                this.current = defaults();
                this.seenModified = modified;
                return(this.current);
            }
            // RuntimeException is caught too, so a Reader that fails on malformed input keeps the
            // previous values instead of propagating.
            try
            {
                this.current = of(this.reader.read(this.file));
            }
            catch (IOException | RuntimeException e)
            {
                // keep the last values
            }
            // Recorded even after a failed read, so a broken file is not re-read on every call but
            // only once its modification time changes again.
            this.seenModified = modified;
            return(this.current);
        }
    }
}
