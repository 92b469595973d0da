/*
 * Hands out growing delays for retries: the first delay, then twice that, and so on up to the
 * maximum, each with up to a quarter added at random so that many servers failing together do not
 * retry together. reset starts over at the first delay. Not thread-safe; callers that share one
 * instance between threads lock around it.
 */
package eu.mc.sync.logic.services.general;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Exponential backoff with jitter, bounded by a first and a maximum delay.
 */
public final class BackoffPolicy {

    private final long firstDelayMillis;
    private final long maxDelayMillis;

    /** The delay the next call starts from, before jitter. */
    private long step;

    public BackoffPolicy(long firstDelayMillis, long maxDelayMillis) {
        this.firstDelayMillis = firstDelayMillis;
        this.maxDelayMillis = maxDelayMillis;
        this.step = firstDelayMillis;
    }

    /**
     * The next delay, never below the first delay nor above the maximum. With 5000 and 60000 the
     * calls give about 5000, 10000, 20000, 40000, then 60000 from there on, each up to a quarter
     * more while that stays under the maximum (so 10000 may come out as 12300).
     */
    public long nextDelayMillis() {
        long base = step;
        step = Math.min(maxDelayMillis, step * 2);
        long jitter = ThreadLocalRandom.current().nextLong(base / 4 + 1);
        return Math.min(maxDelayMillis, base + jitter);
    }

    /** Starts over at the first delay, after a success. */
    public void reset() {
        step = firstDelayMillis;
    }
}
