/*
 * The time window in which the dashboard watches the console. open moves its end to at least
 * now plus the given seconds, never earlier, so a second viewer cannot shorten the first one's
 * window. The end is kept on the monotonic clock in one atomic field, so the ticker and the
 * command threads may use it at once.
 */
package eu.mc.sync.logic.services.console;

import java.util.concurrent.atomic.AtomicLong;

/**
 * How long the console stays open to the dashboard.
 */
final class ConsoleWatch {

    /** The longest one open may keep the window open; a viewer renews it while it watches. */
    static final int MAX_SECONDS = 600;

    /** System.nanoTime at which the window closes; it starts closed, ending at creation. */
    private final AtomicLong closesAt = new AtomicLong(System.nanoTime());

    /**
     * Keeps the window open for at least {@code seconds} more, at most {@link #MAX_SECONDS};
     * zero or less changes nothing.
     */
    void open(int seconds) {
        if (seconds <= 0) {
            return;
        }
        long until = System.nanoTime() + Math.min(seconds, MAX_SECONDS) * 1_000_000_000L;
        // Nano times are compared by their difference, as System.nanoTime asks.
        closesAt.accumulateAndGet(until, (current, next) -> next - current > 0 ? next : current);
    }

    boolean isOpen() {
        return remainingNanos() > 0;
    }

    /** Whole seconds left, rounded up; 0 when closed. */
    int remainingSeconds() {
        long left = remainingNanos();
        return left <= 0 ? 0 : (int) ((left + 999_999_999L) / 1_000_000_000L);
    }

    private long remainingNanos() {
        return closesAt.get() - System.nanoTime();
    }
}
