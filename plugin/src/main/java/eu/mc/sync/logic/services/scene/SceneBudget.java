/*
 * Rate-limits scene scans with a shared ring of the last eight scan start times, and keeps one
 * report per player, tied to the place it came from. A caller derives the place with placeOf and
 * tries reuse first. If there is nothing to reuse, it claims a scan with tryScan and then stores
 * the result with remember. All state is guarded by the instance's monitor, and time comes from
 * the supplied clock.
 */
package eu.mc.sync.logic.services.scene;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Limits scans across all players, and remembers each player's last report so a repeated
 * request for the same place can be answered without a scan.
 */
public final class SceneBudget {

    /** How long a remembered report for the same place is reused. */
    static final long REUSE_MILLIS = 1_000L;

    /** Scans started inside the window, across all players. */
    static final int MAX_SCANS = 8;

    static final long WINDOW_MILLIS = 1_000L;

    private static final int MAX_REMEMBERED = 64;

    private final LongSupplier clock;
    private final Map<String, Recent> recent = new HashMap<>();
    /**
     * Ring of scan start times. next is the slot to write, which once the ring is full holds the
     * oldest time, and used counts the filled slots up to MAX_SCANS.
     */
    private final long[] scans = new long[MAX_SCANS];
    private int next;
    private int used;

    public SceneBudget() {
        this(new LongSupplier() {
            @Override
            public long getAsLong() {
                return System.currentTimeMillis();
            }
        });
    }

    /**
     * Takes the time source, so the windows can be driven by a supplied clock.
     */
    SceneBudget(LongSupplier clock) {
        this.clock = clock;
    }

    /** The report sent for the same place before, if it is recent. */
    public synchronized String reuse(String player, String place) {
        if (player == null || place == null) return null;
        Recent last = recent.get(player);
        if (last == null || !last.place.equals(place)) return null;
        // The comparison is strict, so a report exactly 1000 ms old is still returned. The
        // player's entry must also be for the identical place string.
        if (clock.getAsLong() - last.at > REUSE_MILLIS) return null;
        return last.json;
    }

    /** Claims a scan; false while the bound of them inside the window has been reached. */
    public synchronized boolean tryScan() {
        long now = clock.getAsLong();
        // With eight scans at 0, 100, up to 700 ms, a call at 900 finds 900 minus 0 inside the
        // window and is refused without using a slot. At 1000 it passes and overwrites the time 0.
        if (used == MAX_SCANS && now - scans[next] < WINDOW_MILLIS) return false;
        // The slot at next holds the oldest scan; it is the one recycled.
        scans[next] = now;
        next = (next + 1) % MAX_SCANS;
        used = Math.min(MAX_SCANS, used + 1);
        return true;
    }

    /** Keeps the report that is about to be sent, for reuse. */
    public synchronized void remember(String player, String place, String json) {
        if (player == null || place == null || json == null) return;
        long now = clock.getAsLong();
        // Pruning runs only once the map is full, even when the player already has an entry that
        // put would simply replace.
        if (recent.size() >= MAX_REMEMBERED) {
            // Drop expired entries so the map stays bounded.
            Iterator<Recent> it = recent.values().iterator();
            while (it.hasNext()) {
                if (now - it.next().at > REUSE_MILLIS) it.remove();
            }
            // Still full: forget everything.
            if (recent.size() >= MAX_REMEMBERED) recent.clear();
        }
        recent.put(player, new Recent(place, json, now));
    }

    /**
     * The block a request is made from, as world|x|y|z; null when any part is missing or not a
     * number.
     */
    public static String placeOf(Map<String, String> meta) {
        if (meta == null) return null;
        String world = meta.get("world");
        String x = block(meta.get("x"));
        String y = block(meta.get("y"));
        String z = block(meta.get("z"));
        if (world == null || x == null || y == null || z == null) return null;
        return world + '|' + x + '|' + y + '|' + z;
    }

    private static String block(String coordinate) {
        if (coordinate == null) return null;
        try {
            // Flooring, not truncation, so -0.5 becomes -1 and 12.9 becomes 12. For world w with x
            // 12.9, y 64 and z -0.5 the place is w|12|64|-1.
            return Long.toString((long) Math.floor(Double.parseDouble(coordinate.trim())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final class Recent {
        private final String place;
        private final String json;
        private final long at;

        private Recent(String place, String json, long at) {
            this.place = place;
            this.json = json;
            this.at = at;
        }
    }
}
