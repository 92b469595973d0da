/*
 * Polls a ban source and turns each change into a Sink call. start schedules check on a
 * SharedTimer lease. Each check reads the source, keys the bans by lowercased name, diffs them
 * against the previous reading, reports bans and then pardons, and stores the new reading as the
 * baseline. start, stop and check all synchronize on the instance, so a tick cannot interleave
 * with stop. After stop, the next start begins with a fresh baseline, so changes made while
 * stopped are never reported.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.services.general.SharedTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Polls the ban list and reports what changed since the previous poll. The first reading only
 * sets the baseline. The diff compares names case-insensitively; a name whose created stamp
 * changed is reported as a new ban.
 */
public final class BanListWatch {

    /** How often the ban list is read. */
    static final int INTERVAL_SECONDS = 30;

    private final Supplier<List<BanEntry>> source;
    private final Sink sink;
    /** The reading seen by the previous tick, by name -- the baseline of the diff. */
    private Map<String, BanEntry> last;
    /**
     * Non-null exactly while polling is running; start uses it to ignore a second call.
     */
    private SharedTimer.Lease ticker;

    /** Where detected changes go. */
    public interface Sink {
        void banned(BanEntry entry);

        void pardoned(BanEntry entry);
    }

    /** One name's change: a ban when {@code ban} is true, a pardon otherwise. */
    static final class Change {
        final boolean ban;
        final BanEntry entry;

        Change(boolean ban, BanEntry entry) {
            this.ban = ban;
            this.entry = entry;
        }
    }

    /**
     * @param source the bans, or null when the list is held back
     */
    public BanListWatch(Supplier<List<BanEntry>> source, Sink sink) {
        this.source = source;
        this.sink = sink;
    }

    /** Starts polling on the shared {@code bans} ticker, first tick right away. */
    public synchronized void start() {
        if (ticker != null) {
            return;
        }
        final SharedTimer.Lease lease = SharedTimer.acquire("bans");
        ticker = lease;
        // The 0 and INTERVAL_SECONDS arguments give a first tick right away and then one every 30
        // seconds.
        ticker.scheduleWorkWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                synchronized (BanListWatch.this) {
                    if (ticker == lease) {
                        check();
                    }
                }
            }
        }, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            ticker.close();
            ticker = null;
        }
        // Clearing the baseline makes the first reading after a restart silent.
        last = null;
    }

    /** One polling pass. */
    synchronized void check() {
        List<BanEntry> current;
        try {
            current = source.get();
        } catch (RuntimeException e) {
            // A failing source skips this tick and keeps the old baseline, so its failure is not
            // read as every ban being lifted.
            return;
        }
        if (current == null) {
            return; // held back: keep the baseline rather than risk inventing an unban
        }
        Map<String, BanEntry> reading = byName(current);
        if (last != null) {
            for (Change change : diff(last, reading)) {
                if (change.ban) {
                    sink.banned(change.entry);
                } else {
                    sink.pardoned(change.entry);
                }
            }
        }
        // The baseline moves only after a non-null read and after the sink calls have returned.
        last = reading;
    }

    static List<Change> diff(Map<String, BanEntry> before, Map<String, BanEntry> after) {
        List<Change> changes = new ArrayList<Change>();
        for (Map.Entry<String, BanEntry> entry : after.entrySet()) {
            BanEntry was = before.get(entry.getKey());
            // A re-ban is detected by a changed created stamp, not by other fields.
            if (was == null || !same(was.getCreated(), entry.getValue().getCreated())) {
                changes.add(new Change(true, entry.getValue()));
            }
        }
        // Pardons come after all bans and carry the entry from the previous reading, since the
        // current one has none.
        for (Map.Entry<String, BanEntry> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                changes.add(new Change(false, entry.getValue()));
            }
        }
        return changes;
    }

    /** Keyed by trimmed, lowercased name; entries without a name are dropped. */
    static Map<String, BanEntry> byName(List<BanEntry> bans) {
        if (bans == null) {
            return Collections.emptyMap();
        }
        Map<String, BanEntry> byName = new LinkedHashMap<String, BanEntry>();
        for (BanEntry ban : bans) {
            if (ban != null && ban.getName() != null && !ban.getName().trim().isEmpty()) {
                // Names that differ only by case or surrounding spaces share one key, and the
                // later entry in the list wins.
                byName.put(ban.getName().trim().toLowerCase(Locale.ROOT), ban);
            }
        }
        return byName;
    }

    private static boolean same(String a, String b) {
        // Two missing created stamps count as the same, so entries without one are never
        // re-reported.
        return a == null ? b == null : a.equals(b);
    }
}
