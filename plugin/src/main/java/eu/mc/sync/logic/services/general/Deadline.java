/*
 * A point in time by which a shutdown must be done, measured on the monotonic clock. Each phase of
 * a shutdown asks how much is left, capped at what that phase would wait on its own.
 */
package eu.mc.sync.logic.services.general;

/**
 * A shared time budget, or no budget at all.
 */
public final class Deadline {

    /** System.nanoTime at which the time is up; unused when unlimited. */
    private final long endNanos;
    private final boolean unlimited;

    private Deadline(long endNanos, boolean unlimited) {
        this.endNanos = endNanos;
        this.unlimited = unlimited;
    }

    /** No deadline: every phase gets its own full wait. */
    public static Deadline unlimited() {
        return new Deadline(0L, true);
    }

    /** A deadline {@code millis} from now. */
    public static Deadline in(long millis) {
        return new Deadline(System.nanoTime() + millis * 1_000_000L, false);
    }

    /**
     * What is left of the deadline in milliseconds, between 0 and {@code cap}; {@code cap}
     * itself when unlimited. With 3000 ms left, a cap of 5000 gives 3000 and a cap of 2000 gives
     * 2000; once past the deadline it gives 0.
     */
    public long remainingMillis(long cap) {
        if (unlimited) {
            return cap;
        }
        long left = (endNanos - System.nanoTime()) / 1_000_000L;
        return Math.max(0L, Math.min(cap, left));
    }
}
