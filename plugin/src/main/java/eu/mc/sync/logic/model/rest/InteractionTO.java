/*
 * One game event as the bot's message endpoint receives it. Gson writes the fields under their own
 * names, so username, timestamp, interactionType, message and meta are the wire keys. The
 * timestamp is ISO-8601 text with an offset, taken from the bot-corrected clock, which keeps the
 * object free of java.time fields Gson cannot reach and lets the offline journal store it as it is.
 */
package eu.mc.sync.logic.model.rest;

import eu.mc.sync.logic.services.general.TimestampService;

import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * An event sent to Discord: who, when, what kind, the text, and extra key/value details.
 */
public final class InteractionTO {
    private final String username;
    private final String timestamp;
    private final String interactionType;
    private final String message;
    /** Extra details; may be null. */
    private final Map<String, String> meta;

    public InteractionTO(String username, String timestamp, String interactionType, String message,
                         Map<String, String> meta) {
        this.username = username;
        this.timestamp = timestamp;
        this.interactionType = interactionType;
        this.message = message;
        this.meta = meta;
    }

    /** The current time as the timestamp text, e.g. {@code 2025-05-06T18:22:11.5+02:00}. */
    public static String now() {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(TimestampService.get());
    }

    public String getUsername() {
        return username;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getInteractionType() {
        return interactionType;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return "InteractionTO[" + interactionType + " by " + username + " at " + timestamp + "]";
    }
}
