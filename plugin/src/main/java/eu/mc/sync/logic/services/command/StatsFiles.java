/*
 * Builds the leading-players list from a Minecraft server's stats files. The server directory
 * leads to the world named in server.properties, and from there to the folder holding player files
 * and its players/stats or stats subfolder. The user cache maps lowercased UUIDs to names. Each
 * named stats file is parsed with Gson into a flat map of short keys, its play ticks become
 * minutes, and the rows are sorted by minutes and rendered as up to ten lines
 * "name;minutes;deaths;playerKills;mobKills". Files that are missing, oversized or unreadable give
 * empty or null results rather than exceptions.
 */
package eu.mc.sync.logic.services.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class StatsFiles {

    static final String DIMENSIONS = "dimensions";

    static final String LEVEL_DAT = "level.dat";

    public static final String USER_CACHE = "usercache.json";

    /** Number of players listed. */
    static final int TOP = 10;

    /** Most stats files opened per read. */
    static final int MAX_PROFILES = 2000;

    /** Largest file that is parsed. */
    static final long MAX_BYTES = 4L * 1024 * 1024;

    /**
     * 20 ticks a second times 60 seconds is 1200 ticks, so 72000 ticks read as 60 minutes.
     */
    private static final int TICKS_PER_MINUTE = 20 * 60;

    private StatsFiles() {
    }

    /**
     * The leading players by playing time, one per line, or an empty string
     * when there are no stats files to read.
     */
    public static String read(File serverDirectory) {
        // A null server directory means the working directory.
        File base = serverDirectory == null ? new File(".") : serverDirectory;
        return read(statsDirectory(base), new File(base, USER_CACHE));
    }

    /** Where the server keeps the stats files of its main world. */
    static File statsDirectory(File serverDirectory) {
        return statsIn(worldDirectory(serverDirectory));
    }

    /** The top list of one world folder. */
    public static String readWorld(File worldDirectory, File userCache) {
        return read(statsIn(worldDirectory), userCache);
    }

    private static File statsIn(File world) {
        // players/stats is preferred; stats is the fallback.
        world = levelRoot(world);
        File current = new File(world, PLAYERS_STATS);
        // When neither folder exists, the returned stats folder has no listing, and read then
        // returns "".
        return current.isDirectory() ? current : new File(world, STATS);
    }

    static final String STATS = "stats";
    static final String PLAYERS_STATS = "players/stats";

    /**
     * The folder that holds the player files of a world. A folder at
     * {@code <level>/dimensions/<namespace>/<world>} without a
     * {@code level.dat} or player files of its own resolves to
     * {@code <level>}.
     */
    public static File levelRoot(File world) {
        if (world == null) {
            return null;
        }
        // Example: a world at /srv/level/dimensions/minecraft/nether has namespace minecraft and
        // parent folder dimensions, so the level is /srv/level.
        File namespace = world.getParentFile();
        File dimensions = namespace == null ? null : namespace.getParentFile();
        File level = dimensions == null ? null : dimensions.getParentFile();
        // Paths too short to have three parents, or whose grandparent is not named dimensions, are
        // returned unchanged.
        if (level == null || !"dimensions".equals(dimensions.getName())) {
            return world;
        }
        return new File(world, "level.dat").isFile() || hasPlayerFiles(world)
                ? world
                : level;
    }

    /**
     * Any of players, stats or playerdata present as a folder counts.
     */
    public static boolean hasPlayerFiles(File level) {
        return level != null && (new File(level, "players").isDirectory()
                || new File(level, STATS).isDirectory()
                || new File(level, "playerdata").isDirectory());
    }

    public static File worldDirectory(File serverDirectory) {
        File base = serverDirectory == null ? new File(".") : serverDirectory;
        // The world folder is resolved against the server directory by the level name from
        // server.properties.
        return new File(base, levelName(base));
    }

    /** The world folder used when server.properties names none. */
    static final String DEFAULT_LEVEL = "world";

    static final String SERVER_PROPERTIES = "server.properties";

    static String levelName(File serverDirectory) {
        File file = new File(serverDirectory, SERVER_PROPERTIES);
        if (!file.isFile()) {
            return DEFAULT_LEVEL;
        }
        Reader reader = null;
        try {
            // UTF-8, not the default charset, so non-ASCII world names match
            // their folder.
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            Properties properties = new Properties();
            properties.load(reader);
            // A missing or blank level-name falls back to "world", as does any read or parse
            // error.
            String level = properties.getProperty("level-name", "").trim();
            return level.isEmpty() ? DEFAULT_LEVEL : level;
        } catch (Exception e) {
            return DEFAULT_LEVEL;
        } finally {
            close(reader);
        }
    }

    static String read(File statsDirectory, File userCache) {
        // A folder that is missing or cannot be listed yields null here and an empty result.
        File[] files = statsDirectory == null ? null : statsDirectory.listFiles();
        if (files == null) {
            return "";
        }
        // Only MAX_PROFILES files are opened, so the largest ones come first.
        if (files.length > MAX_PROFILES) {
            // Lengths are read once into a map, so the sort compares fixed values even if files
            // change size meanwhile.
            final Map<File, Long> sizes = new HashMap<File, Long>();
            for (File file : files) {
                sizes.put(file, file.length());
            }
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(sizes.get(b), sizes.get(a));
                }
            });
        }
        Map<String, String> names = names(userCache);
        List<Row> rows = new ArrayList<Row>();
        int opened = 0;
        for (File file : files) {
            if (opened >= MAX_PROFILES) {
                break;
            }
            String name = names.get(uuidOf(file));
            // Files whose UUID is not in the cache, or that do not end in .json, are skipped
            // without counting toward MAX_PROFILES.
            if (name == null) {
                // Only players named in the user cache are listed.
                continue;
            }
            // The count includes files that later fail to parse, so at most 2000 files are opened.
            opened++;
            long[] values = statsOf(file);
            if (values == null) {
                continue;
            }
            int minutes = (int) (values[0] / TICKS_PER_MINUTE);
            // Players with less than 1200 ticks, or a parse that yields no playing time, produce
            // no row.
            if (minutes > 0) {
                rows.add(new Row(name, minutes,
                        (int) values[1], (int) values[2], (int) values[3]));
            }
        }
        return render(rows);
    }

    private static String render(List<Row> rows) {
        // Collections.sort is stable, so players with equal minutes keep their file order.
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                return Integer.compare(b.minutes, a.minutes);
            }
        });
        StringBuilder out = new StringBuilder();
        // At most ten rows are joined with line breaks, with no trailing one, and an empty list
        // renders "".
        for (int i = 0; i < rows.size() && i < TOP; i++) {
            if (out.length() > 0) out.append('\n');
            out.append(rows.get(i));
        }
        return out.toString();
    }

    /** A stats file is named by the player's UUID. */
    static String uuidOf(File file) {
        // Example: "ABC.JSON" yields "abc", which matches the lowercased UUIDs of the user cache.
        String name = file == null ? null : file.getName();
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return null;
        }
        return name.substring(0, name.length() - ".json".length())
                .toLowerCase(Locale.ROOT);
    }

    static long[] statsOf(File file) {
        // Missing files, files over 4 MiB and any read or parse error give null, and the caller
        // skips that file.
        if (file == null || !file.isFile() || file.length() > MAX_BYTES) {
            return null;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            return statsOf(reader);
        } catch (Exception e) {
            return null;
        } finally {
            close(reader);
        }
    }

    /**
     * {playtime, deaths, player kills, mob kills} from a stats file, or
     * {@code null} when it carries no playing time. Keys are compared
     * without namespace and underscores; missing counts read 0.
     */
    static long[] statsOf(Reader source) {
        JsonElement root = parse(source);
        if (root == null || !root.isJsonObject()) {
            return null;
        }
        Map<String, Long> values = new HashMap<String, Long>();
        collect(root.getAsJsonObject(), values, 0);
        // The playing time has had several names.
        Long playTicks = firstOf(values, "playtime", "playoneminute", "playonetick");
        if (playTicks == null) {
            return null;
        }
        return new long[] {
                playTicks,
                value(values, "deaths"),
                value(values, "playerkills"),
                value(values, "mobkills")};
    }

    private static JsonElement parse(Reader source) {
        try {
            return new JsonParser().parse(source);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Collects the numbers below the object by their short key; the first
     * value found for a key wins. Nesting deeper than four levels is skipped.
     */
    private static void collect(JsonObject object, Map<String, Long> values, int depth) {
        // The root object is depth 0, so objects nested five levels below it are ignored.
        if (depth > 4) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                collect(value.getAsJsonObject(), values, depth + 1);
            } else if (value.isJsonPrimitive()
                    && ((JsonPrimitive) value).isNumber()) {
                // Non-numeric primitives, arrays and nulls are passed over; only numbers are kept.
                String key = shortKey(entry.getKey());
                if (!values.containsKey(key)) {
                    values.put(key, value.getAsLong());
                }
            }
        }
    }

    /** {@code minecraft:deaths} and {@code killCount.minecraft.zombie} alike. */
    static String shortKey(String key) {
        String tail = key == null ? "" : key;
        // Example: "killCount.minecraft.zombie" is cut after the last dot to "zombie", and
        // "minecraft:play_one_minute" becomes "playoneminute".
        int cut = Math.max(tail.lastIndexOf(':'), tail.lastIndexOf('.'));
        if (cut >= 0) {
            tail = tail.substring(cut + 1);
        }
        return tail.replace("_", "").toLowerCase(Locale.ROOT);
    }

    private static Long firstOf(Map<String, Long> values, String... keys) {
        for (String key : keys) {
            Long found = values.get(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static long value(Map<String, Long> values, String key) {
        Long found = values.get(key);
        return found == null ? 0 : found.longValue();
    }

    /** Lowercased UUID to name. */
    public static Map<String, String> names(File userCache) {
        // Missing, oversized or unreadable caches give an empty map, so no player is listed.
        if (userCache == null || !userCache.isFile()
                || userCache.length() > MAX_BYTES) {
            return new HashMap<String, String>();
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(userCache), "UTF-8");
            return names(reader);
        } catch (Exception e) {
            return new HashMap<String, String>();
        } finally {
            close(reader);
        }
    }

    static Map<String, String> names(Reader source) {
        Map<String, String> names = new HashMap<String, String>();
        JsonElement root = parse(source);
        if (root == null || !root.isJsonArray()) {
            return names;
        }
        for (JsonElement entry : root.getAsJsonArray()) {
            if (!entry.isJsonObject()) {
                continue;
            }
            JsonObject object = entry.getAsJsonObject();
            JsonElement uuid = object.get("uuid");
            JsonElement name = object.get("name");
            // Entries without a primitive uuid and name are skipped, and a later entry with the
            // same UUID overwrites an earlier one.
            if (uuid != null && name != null
                    && uuid.isJsonPrimitive() && name.isJsonPrimitive()) {
                names.put(uuid.getAsString().trim().toLowerCase(Locale.ROOT),
                        name.getAsString().trim());
            }
        }
        return names;
    }

    /**
     * Close failures are ignored; the result has already been read by then.
     */
    private static void close(Reader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (Exception ignored) {
        }
    }

    private static final class Row {

        private final String name;
        private final int minutes;
        private final int deaths;
        private final int playerKills;
        private final int mobKills;

        private Row(String name, int minutes, int deaths, int playerKills, int mobKills) {
            this.name = name;
            this.minutes = minutes;
            this.deaths = deaths;
            this.playerKills = playerKills;
            this.mobKills = mobKills;
        }

        @Override
        public String toString() {
            // The semicolon-separated fields keep the constructor order.
            return name + ";" + minutes + ";" + deaths + ";" + playerKills + ";" + mobKills;
        }
    }
}
