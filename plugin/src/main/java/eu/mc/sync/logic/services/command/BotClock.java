/*
 * Keeps an estimate of the API's time from the Date headers of its answers. observe filters
 * responses and parses the header, then passes the result to reading. reading stores each value
 * minus the monotonic time elapsed since construction in a ring of WINDOW slots and recomputes the
 * median. now adds the elapsed time back onto the median, or falls back to the wall clock when
 * plausible rejects the estimate. warnIfOff runs after each reading and whenever a sink is set,
 * and it uses the warned latch so one drift produces one warning. All state is guarded by the
 * instance lock.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.rest.service.ApiEndpoints;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * An estimate of the API's time, read from the Date headers of its HTTPS answers. Each reading is
 * stored relative to a monotonic start point, and the median of the last {@link #WINDOW} readings
 * is the estimate, so a single slow round trip does not move it. Until a plausible estimate
 * exists, the machine's own clock is used.
 */
public final class BotClock {

    /** The most readings kept; their median is the estimate. */
    static final int WINDOW = 5;

    /** Warn only when the server's clock is off the API by more than this. */
    static final long WARN_MILLIS = 2 * 60 * 1000;

    /** Once the difference drops below this, a later difference may warn again. */
    static final long CALM_MILLIS = 60 * 1000;

    /** Fewer readings than this never warn. */
    static final int READINGS_BEFORE_WARNING = 3;

    /** The Date header is whole seconds; half a second is added to each reading. */
    static final long HEADER_ROUNDING_MILLIS = 500;

    /** Header dates outside 2025-01-01T00:00:00Z .. 2100-01-01T00:00:00Z are ignored. */
    static final long EARLIEST_MILLIS = 1735689600000L;
    static final long LATEST_MILLIS = 4102444800000L;

    /** An estimate further than this from the server's clock is not trusted. */
    static final long MAX_SKEW_MILLIS = 15 * 60 * 60 * 1000;

    /** The one host whose responses are read. */
    private static final String API_HOST = URI.create(ApiEndpoints.BASE_URL).getHost();

    /** The one clock in the process. */
    private static final BotClock SHARED = new BotClock(new LongSupplier() {
        public long getAsLong() {
            return System.currentTimeMillis();
        }
    }, new LongSupplier() {
        public long getAsLong() {
            return System.nanoTime();
        }
    });

    private final LongSupplier wallClock;
    private final LongSupplier nanoTime;
    /** The nano-time all bot times are measured from. */
    private final long startedNanos;

    /**
     * Each slot holds the API time at startedNanos implied by one reading, so readings taken at
     * different moments are directly comparable.
     */
    private final long[] readings = new long[WINDOW]; // bot time as of startedNanos
    /**
     * count grows to WINDOW and then stays there; next is the ring slot that the following reading
     * overwrites.
     */
    private int count;
    private int next;
    private long botTimeAtStart; // the median reading, in the same unit
    private Consumer<String> warnings;
    /**
     * Set when a warning is sent and cleared only once the difference falls under CALM_MILLIS.
     */
    private boolean warned;

    BotClock(LongSupplier wallClock, LongSupplier nanoTime) {
        this.wallClock = wallClock;
        this.nanoTime = nanoTime;
        // nanoTime has no fixed origin, so only differences from this start value are used.
        this.startedNanos = nanoTime.getAsLong();
    }

    public static BotClock shared() {
        return SHARED;
    }

    /** Where the skew warning goes; checks right away whether one is due. */
    public synchronized void warnThrough(Consumer<String> sink) {
        warnings = sink;
        // A sink attached after enough readings hears right away about a difference that already
        // exists.
        warnIfOff();
    }

    // A reading counts only when it comes from the API host over HTTPS, through TLS, and without
    // an Age header (a cached answer's Date is not the API's now).
    public void observe(HttpURLConnection connection) {
        try {
            URL url = connection.getURL();
            if (url == null || !"https".equalsIgnoreCase(url.getProtocol())
                    || !API_HOST.equalsIgnoreCase(url.getHost())) {
                return;
            }
            if (!cameThroughTls(connection)) {
                return;
            }
            // An Age header marks a cached answer, whose Date is older than the moment it arrived.
            if (connection.getHeaderField("Age") != null) {
                return;
            }
            long date = parse(connection.getHeaderField("Date"));
            if (date > 0) {
                // The header drops up to 999 ms, so adding 500 centres the reading in its second
                // and halves the worst error.
                reading(date + HEADER_ROUNDING_MILLIS);
            }
        } catch (RuntimeException e) {
            // a failed reading is simply not counted
        }
    }

    /**
     * True when the connection is HTTPS and either reports a negotiated cipher suite or, failing
     * that, answered with status 200.
     */
    private static boolean cameThroughTls(HttpURLConnection connection) {
        if (!(connection instanceof HttpsURLConnection)) {
            return false;
        }
        try {
            if (((HttpsURLConnection) connection).getCipherSuite() != null) {
                return true;
            }
        } catch (IllegalStateException none) {
            // no suite available yet; fall back to the status code
        }
        try {
            // Without a reported cipher suite, only a 200 answer counts; any failure to read the
            // status counts as not through TLS.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }

    /** The epoch millis of an RFC 1123 date header, or 0 when absent, unparseable or out of range. */
    static long parse(String header) {
        if (header == null) {
            return 0;
        }
        try {
            long millis = ZonedDateTime.parse(header.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            // Dates outside the range give 0, which observe discards through its date > 0 check.
            return millis >= EARLIEST_MILLIS && millis <= LATEST_MILLIS ? millis : 0;
        } catch (DateTimeException e) {
            return 0;
        }
    }

    /** True once a reading exists and the estimate is within {@link #MAX_SKEW_MILLIS} of the server's clock. */
    public synchronized boolean isKnown() {
        return plausible();
    }

    synchronized void reading(long botMillis) {
        // Example: a reading of 1,000,000 taken 4,000 ms after construction is stored as 996,000.
        readings[next] = botMillis - sinceStartMillis();
        next = (next + 1) % WINDOW;
        if (count < WINDOW) {
            count++;
        }
        long[] sorted = Arrays.copyOf(readings, count);
        Arrays.sort(sorted);
        // With an even count this picks the lower middle value. For 4 readings sorted as 10, 20,
        // 30, 40, the estimate is 20; with 5 readings it is the third.
        botTimeAtStart = sorted[(count - 1) / 2];
        warnIfOff();
    }

    /** The API's time when the estimate is plausible, the machine's own clock otherwise. */
    public synchronized long now() {
        // Example: a median of 996,000 with 10,000 ms elapsed gives 1,006,000. plausible is
        // checked on every call, so moving the machine's clock can switch now back to the wall
        // clock.
        return plausible() ? botTimeAtStart + sinceStartMillis() : wallClock.getAsLong();
    }

    private boolean plausible() {
        return count > 0 && Math.abs(serverClockAheadMillis()) <= MAX_SKEW_MILLIS;
    }

    /** Positive: the server's clock is ahead of the API's. Zero before any reading. */
    public synchronized long serverClockAheadMillis() {
        // Example: a wall clock of 1,130,000 against an estimate of 1,006,000 gives +124,000,
        // meaning the server is ahead.
        return count == 0 ? 0 : wallClock.getAsLong() - (botTimeAtStart + sinceStartMillis());
    }

    /** Millis since construction on the monotonic clock. */
    private long sinceStartMillis() {
        return (nanoTime.getAsLong() - startedNanos) / 1_000_000;
    }

    private void warnIfOff() {
        if (warnings == null || count < READINGS_BEFORE_WARNING) {
            return;
        }
        long ahead = serverClockAheadMillis();
        long off = Math.abs(ahead);
        // Between 60,000 and 120,000 ms the latch is neither reset nor triggered. A difference
        // wobbling around 120,000 therefore warns once, not on every reading.
        if (off < CALM_MILLIS) {
            warned = false; // the difference went away, so the operator should hear when it returns
            return;
        }
        if (off > WARN_MILLIS && !warned) {
            warned = true;
            try {
                warnings.accept(warning(ahead));
            } catch (RuntimeException e) {
                // a failing sink must not break the reading
            }
        }
    }

    /** The operator's warning. A difference past {@link #MAX_SKEW_MILLIS} gets its own sentence,
     *  since the API's time is then not used. */
    static String warning(long aheadMillis) {
        long off = Math.abs(aheadMillis);
        // A positive value means the server is ahead, so the API's time reads as behind this
        // server.
        if (off > MAX_SKEW_MILLIS) {
            return "The time in the MC-Sync API's answers is " + span(off)
                    + (aheadMillis > 0 ? " behind" : " ahead of")
                    + " this server's clock -- more than any time zone explains. MC-Sync "
                    + "checks commands against this server's clock instead; if commands are "
                    + "refused as expired or dated in the future, fix the clock.";
        }
        StringBuilder line = new StringBuilder("This server's clock is ").append(span(off))
                .append(aheadMillis > 0 ? " ahead" : " behind")
                .append(". MC-Sync uses the bot's time to check commands, so they keep working, "
                        + "but you should fix the clock");
        // A difference within two minutes of a multiple of half an hour, between half an hour
        // and fourteen hours, is most likely a time zone setting.
        long halfHour = 30 * 60_000;
        // fromHalfHour is the distance to the nearest multiple of thirty minutes. For 3,660,000 ms
        // the remainder is 60,000 and the distance is 60,000, within two minutes, so the time-zone
        // hint is added. The upper bound is fourteen hours plus two minutes.
        long fromHalfHour = Math.min(off % halfHour, halfHour - off % halfHour);
        if (off >= halfHour - 2 * 60_000
                && off <= 28 * halfHour + 2 * 60_000
                && fromHalfHour <= 2 * 60_000) {
            line.append(" -- a difference like this is usually the time zone, or "
                    + "daylight saving time set by hand");
        }
        return line.append('.').toString();
    }

    /** "2 hours", "45 minutes", "3 days" -- rounded to whole minutes, or whole days from two days on. */
    static String span(long millis) {
        // Anything under a minute is shown as one minute. 90 minutes gives "1 hour 30 minutes",
        // and 60 hours rounds 2.5 days up to "3 days".
        long minutes = Math.max(1, Math.round(millis / 60_000.0));
        if (minutes < 60) {
            return count(minutes, "minute");
        }
        if (minutes < 48 * 60) {
            String hours = count(minutes / 60, "hour");
            return minutes % 60 == 0 ? hours : hours + " " + count(minutes % 60, "minute");
        }
        return count(Math.round(millis / 86_400_000.0), "day");
    }

    private static String count(long number, String unit) {
        // Only exactly 1 takes the singular, so 0 prints as "0 minutes".
        return number + " " + unit + (number == 1 ? "" : "s");
    }
}
