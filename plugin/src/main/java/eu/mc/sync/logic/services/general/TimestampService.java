/*
 * Turns the bot clock's epoch milliseconds into a ZonedDateTime in the JVM's default time zone.
 */
package eu.mc.sync.logic.services.general;

import eu.mc.sync.logic.services.command.BotClock;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.LongSupplier;

/**
 * Gets the current time for timestamps from the bot clock, in the system
 * time zone.
 */
public class TimestampService {
    public static ZonedDateTime get() {
        return at(BotClock.shared()::now, ZoneId.systemDefault());
    }

    /**
     * The clock and zone are parameters, so a caller can pass a fixed millisecond supplier and
     * zone instead of BotClock.shared() and the system default.
     */
    static ZonedDateTime at(LongSupplier millis, ZoneId zone) {
        return Instant.ofEpochMilli(millis.getAsLong()).atZone(zone);
    }
}
