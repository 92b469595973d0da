/*
 * Hands a unit of work to the server's main thread through a Scheduler and blocks the caller until
 * the unit finishes or a timeout runs out. Each submission shares a state, a latch and a result
 * holder between the caller and the submitted Rejectable. Whichever of run, reject or the
 * timed-out caller first moves the state out of PENDING decides the outcome, so a unit never runs
 * after it has been given up on. read builds on call by wrapping a Callable whose value is kept
 * aside and returned only on success.
 */
package eu.mc.sync.platform;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs work on the server's main thread and waits for its outcome, with a bound on the wait. Work that has
 * not started when the bound runs out is cancelled and will not run late.
 */
public final class MainThread {

    public static final int DEFAULT_TIMEOUT_SECONDS = 10;

    private MainThread() {
    }

    /** States of a submitted unit; each moves out of {@link #PENDING} at most once. */
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int ABANDONED = 2;

    /**
     * Runs {@code work} through {@code scheduler} and waits up to {@code timeoutSeconds} for its outcome. A
     * unit that has not started by then is cancelled; one that started but has not finished is reported
     * as unknown instead of being run a second time.
     */
    public static CommandOutcome call(Scheduler scheduler, Work work, int timeoutSeconds) {
        // Example: 10 seconds becomes 10000 ms, which span later reports as 10 seconds.
        return callWithin(scheduler, work, TimeUnit.SECONDS.toMillis(timeoutSeconds));
    }

    /** {@link #call(Scheduler, Work, int)} with millisecond precision. When already on the main thread,
     *  the work runs inline. */
    public static CommandOutcome callWithin(Scheduler scheduler, Work work, long timeoutMillis) {
        // Waiting on the latch from the main thread would block the only thread able to run the
        // unit, so the work runs here directly.
        if (scheduler.isMainThread()) {
            try {
                CommandOutcome outcome = work.call();
                // A null outcome counts as a failure, just as on the submitted path.
                return outcome == null ? CommandOutcome.failed("No result from the server.") : outcome;
            } catch (Throwable t) {
                return CommandOutcome.failed(describe(t));
            }
        }
        AtomicReference<CommandOutcome> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger state = new AtomicInteger(PENDING);
        try {
            scheduler.run(new Rejectable() {
                @Override
                public void reject(String why) {
                    // A rejection counts only while the unit is still pending; once it has run or
                    // the caller has given up, it is ignored.
                    if (state.compareAndSet(PENDING, ABANDONED)) {
                        result.set(CommandOutcome.failed(why));
                        done.countDown();
                    }
                }

                @Override
                public void run() {
                    if (!state.compareAndSet(PENDING, RUNNING)) {
                        return; // Already cancelled or rejected: it must not run late.
                    }
                    try {
                        result.set(work.call());
                    } catch (Throwable t) {
                        result.set(CommandOutcome.failed(describe(t)));
                    } finally {
                        // Counted down in finally so the waiting caller is woken however the work
                        // ends.
                        done.countDown();
                    }
                }
            });
        } catch (RuntimeException rejected) {
            // Refused up front, so the sender is answered at once with the reason.
            return CommandOutcome.failed(describe(rejected));
        }
        try {
            // A false return means the timeout ran out before the latch reached zero.
            if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                return gaveUp(state, done, result, "The server did not run the command within "
                        + span(timeoutMillis) + ". It was cancelled and will not run.", timeoutMillis);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return gaveUp(state, done, result,
                    "Interrupted while waiting for the server. The command was cancelled and will not run.",
                    timeoutMillis);
        }
        CommandOutcome outcome = result.get();
        // Null here only when the work itself returned null.
        return outcome == null ? CommandOutcome.failed("No result from the server.") : outcome;
    }

    /** Reads a value on the main thread with a bound on the wait — see {@link #call(Scheduler, Work, int)}.
     *  A read that fails or times out returns {@code null}. */
    public static <T> T read(Scheduler scheduler, Callable<T> read, int timeoutSeconds) {
        return readWithin(scheduler, read, TimeUnit.SECONDS.toMillis(timeoutSeconds));
    }

    /** {@link #read(Scheduler, Callable, int)} with millisecond precision. */
    public static <T> T readWithin(Scheduler scheduler, Callable<T> read, long timeoutMillis) {
        AtomicReference<T> value = new AtomicReference<>();
        CommandOutcome outcome = callWithin(scheduler, new Work() {
            @Override
            public CommandOutcome call() {
                try {
                    value.set(read.call());
                } catch (Exception e) {
                    // The failure makes readWithin return null, so an exception from the Callable
                    // and a real null value look the same to the caller.
                    return CommandOutcome.failed(e.toString());
                }
                return CommandOutcome.of(true);
            }
        }, timeoutMillis);
        // Also null when the main thread did not run the read in time.
        return outcome.isSuccess() ? value.get() : null;
    }

    private static CommandOutcome gaveUp(AtomicInteger state, CountDownLatch done,
                                         AtomicReference<CommandOutcome> result, String notRun, long timeoutMillis) {
        // Winning this swap means the unit had not started and now never will.
        if (state.compareAndSet(PENDING, ABANDONED)) {
            return CommandOutcome.failed(notRun);
        }
        // The unit finished, or was rejected, just after the wait ended, so its actual outcome is
        // returned.
        if (done.getCount() == 0 && result.get() != null) {
            return result.get();
        }
        return CommandOutcome.failed("The command started but had not finished after "
                + span(timeoutMillis) + "; its outcome is unknown. It was not run a second time.");
    }

    private static String span(long millis) {
        // Example: 10000 gives 10 seconds, and 2500 gives 2500 ms.
        return (millis % 1000 == 0) ? (millis / 1000) + " seconds" : millis + " ms";
    }

    /** The throwable's message, or its simple class name when it has none. */
    private static String describe(Throwable t) {
        String message = t.getMessage();
        return message == null || message.isEmpty() ? t.getClass().getSimpleName() : message;
    }

    /**
     * Lets the unit's owner refuse it instead of just not running it.
     */
    public static void reject(java.lang.Runnable unit, String why) {
        // Any other Runnable is left as it is.
        if (unit instanceof Rejectable) {
            ((Rejectable) unit).reject(why);
        }
    }

    /** A main-thread unit that can be refused with a reason instead of running. */
    public interface Rejectable extends java.lang.Runnable {
        void reject(String why);
    }

    /** Submits units to the main thread. */
    public interface Scheduler {
        /**
         * May throw a RuntimeException to refuse the unit at once; callWithin turns that into a
         * failed outcome carrying the exception's message.
         */
        void run(Runnable work);

        /**
         * Whether the calling thread is the main thread; work submitted from there runs inline.
         */
        default boolean isMainThread() {
            return false;
        }
    }

    /** A unit of work that yields an outcome. */
    public interface Work {
        CommandOutcome call();
    }
}
