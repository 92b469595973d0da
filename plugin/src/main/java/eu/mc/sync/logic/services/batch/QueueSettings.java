/*
 * The bounds of the offline interaction queue, read once from the queue.* settings: how old an
 * event may get, how many may wait and how many megabytes they may take. parse takes the raw
 * setting texts and falls back to the default for each one that is absent, blank or not a whole
 * number; the age is clamped to 1..15 minutes, and counts and sizes below 1 become 1.
 */
package eu.mc.sync.logic.services.batch;

/**
 * Limits of the queue in which events wait while Discord cannot be reached.
 */
public final class QueueSettings {

    static final int DEFAULT_MAX_AGE_MINUTES = 5;
    static final int MIN_AGE_MINUTES = 1;
    static final int MAX_AGE_MINUTES = 15;
    static final int DEFAULT_MAX_EVENTS = 10000;
    static final int DEFAULT_MAX_SIZE_MB = 10;

    private final int maxAgeMinutes;
    private final int maxEvents;
    private final int maxSizeMb;

    private QueueSettings(int maxAgeMinutes, int maxEvents, int maxSizeMb) {
        this.maxAgeMinutes = maxAgeMinutes;
        this.maxEvents = maxEvents;
        this.maxSizeMb = maxSizeMb;
    }

    /** 5 minutes, 10000 events, 10 MB. */
    public static QueueSettings defaults() {
        return new QueueSettings(DEFAULT_MAX_AGE_MINUTES, DEFAULT_MAX_EVENTS, DEFAULT_MAX_SIZE_MB);
    }

    /**
     * The settings from their texts; null, blank or unreadable values take the default.
     * For example ("30", "0", "x") gives 15 minutes, 1 event and 10 MB.
     */
    public static QueueSettings parse(String maxAgeMinutes, String maxEvents, String maxSizeMb) {
        int age = number(maxAgeMinutes, DEFAULT_MAX_AGE_MINUTES);
        return new QueueSettings(Math.max(MIN_AGE_MINUTES, Math.min(MAX_AGE_MINUTES, age)),
                Math.max(1, number(maxEvents, DEFAULT_MAX_EVENTS)),
                Math.max(1, number(maxSizeMb, DEFAULT_MAX_SIZE_MB)));
    }

    private static int number(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public int maxAgeMinutes() {
        return maxAgeMinutes;
    }

    public long maxAgeMillis() {
        return maxAgeMinutes * 60_000L;
    }

    public int maxEvents() {
        return maxEvents;
    }

    public long maxBytes() {
        return maxSizeMb * 1024L * 1024L;
    }
}
