/*
 * Holds one ban as plain strings in an immutable entry. The times arrive already in instant form
 * from the reader. withUuid copies every other field into a fresh entry. instant renders a Date as
 * the same second-precision text, so times from either source compare as equal strings.
 */
package eu.mc.sync.logic.services.command;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/** One entry of `banned-players.json`. Times are ISO-8601 instants such as
 *  "2026-05-06T18:22:11Z", or null where the file has none or says "forever". */
public final class BanEntry {

    private final String name;
    private final String source;
    /**
     * BanListWatch compares this value by string equality to spot a re-ban, so every producer of
     * it must use one instant format.
     */
    private final String created;
    private final String expires;
    private final String reason;
    private final String uuid;

    public BanEntry(String name, String source, String created, String expires, String reason) {
        // Leaves uuid null.
        this(name, source, created, expires, reason, null);
    }

    public BanEntry(String name, String source, String created, String expires, String reason, String uuid) {
        this.name = name;
        this.source = source;
        this.created = created;
        this.expires = expires;
        this.reason = reason;
        this.uuid = uuid;
    }

    public String getName() { return name; }

    public String getSource() { return source; }

    public String getCreated() { return created; }

    public String getExpires() { return expires; }

    public String getReason() { return reason; }

    /** The entry's uuid, or null when the entry has none. */
    public String getUuid() { return uuid; }

    /** An entry identical to this one but carrying {@code uuid}. */
    public BanEntry withUuid(String uuid) { return new BanEntry(name, source, created, expires, reason, uuid); }

    /** {@code date} as an ISO-8601 instant in UTC, truncated to whole seconds. Null in, null out. */
    public static String instant(Date date) {
        // Milliseconds are dropped before formatting, so Dates 1,000 and 1,500 ms past the same
        // second give the same text, and toString never prints a fraction.
        return date == null ? null
                : Instant.ofEpochMilli(date.getTime()).truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
