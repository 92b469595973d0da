/*
 * Writes info lines to the platform log when console or player data is read from Discord,
 * throttled per key by due. consoleOpened uses the key "console", playerData uses what|id-or-name,
 * and allPlayers uses what|*. A line is logged only when due finds no entry for that key younger
 * than QUIET_MILLIS. lastLogged is shared by all callers under the instance lock and kept oldest
 * first, so stale entries can be swept from the front.
 */
package eu.mc.sync.logic.services.general;

import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Writes to the server log when player data or the live console is reached
 * from Discord, at most once per subject and quiet period.
 */
public final class DataAccessLog {
    /** Repeated accesses to the same subject within this period are logged once. */
    public static final long QUIET_MILLIS = 60_000;
    /**
     * Upper bound on remembered keys; due drops the oldest entries beyond it even if they are
     * still inside the quiet period.
     */
    static final int MAX_REMEMBERED = 256;

    private final PlatformAdapter platform;
    private final LongSupplier clock;
    /**
     * Maps each key to the clock time it was last logged, in insertion order, which is also the
     * order of age.
     */
    private final Map<String, Long> lastLogged = new LinkedHashMap<>();

    public DataAccessLog(PlatformAdapter platform) {
        this(platform, new LongSupplier() {
            @Override
            public long getAsLong() {
                // Based on nanoTime, so changes to the wall clock do not lengthen or shorten the
                // quiet period.
                return System.nanoTime() / 1_000_000L;
            }
        });
    }

    /** A clock in milliseconds, injectable so the quiet period is testable. */
    public DataAccessLog(PlatformAdapter platform, LongSupplier clock) {
        this.platform = platform;
        this.clock = clock;
    }

    public void consoleOpened() {
        if (due("console")) {
            platform.logInfo("Live console opened from Discord.");
        }
    }

    public void playerData(String what, String player, String uuid) {
        String name = clean(player);
        String id = clean(uuid);
        // The id is preferred as the key when present, and the key is lower-cased. For example,
        // "inventory", "Steve" and a null uuid give the key "inventory|steve".
        String target = id.isEmpty() ? name : id;
        if (!due(what + '|' + target.toLowerCase(Locale.ROOT))) {
            return;
        }
        String who;
        if (name.isEmpty() && id.isEmpty()) {
            who = "an unnamed player";
        } else if (name.isEmpty()) {
            who = id;
        } else if (id.isEmpty() || id.equalsIgnoreCase(name)) {
            who = name;
        } else {
            who = name + " (" + id + ")";
        }
        platform.logInfo("Data access from Discord: " + what + " of " + who + ".");
    }

    /** A request covering every player. */
    public void allPlayers(String what) {
        if (due(what + "|*")) {
            platform.logInfo("Data access from Discord: " + what + " of all players.");
        }
    }

    /** Records the key unless one was logged within the quiet period; stale
     *  entries are swept whenever one goes through, so the map stays small. */
    synchronized boolean due(String key) {
        long now = clock.getAsLong();
        Long last = lastLogged.get(key);
        if (last != null && now - last < QUIET_MILLIS) {
            return false;
        }
        // Re-inserted so the map stays ordered oldest first.
        lastLogged.remove(key);
        lastLogged.put(key, now);
        Iterator<Map.Entry<String, Long>> it = lastLogged.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // Entries are swept from the oldest and the loop stops at the first kept one. The
            // newly inserted key is last with age 0, so it always survives the sweep.
            if (lastLogged.size() > MAX_REMEMBERED || now - entry.getValue() >= QUIET_MILLIS) {
                it.remove();
            } else {
                break;
            }
        }
        return true;
    }

    private static String clean(String text) {
        if (text == null) {
            return "";
        }
        String line = LogText.oneLine(text).trim();
        // After LogText.oneLine and trimming, text longer than 64 characters is cut to its first
        // 64.
        return line.length() > 64 ? line.substring(0, 64) : line;
    }
}
