/*
 * Measures the main-thread tick rate and mean tick duration over the last WINDOW completed ticks.
 * The server's tick hooks call tickStarted and tickEnded in pairs. Under the object's lock, these
 * write each tick's start and duration into two parallel ring arrays. A reporting thread then
 * calls applyTo to turn the ring into TPS and MSPT on a PerformanceSample. The three-argument
 * applyTo first checks for a stall, and if the server thread still runs a submitted probe it
 * reports the game as paused and arms pauseSeen, so the next tickStarted empties the ring.
 */
package eu.mc.sync.logic.services.status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Computes a 1-minute MSPT and TPS from the server's per-tick durations.
 *
 * <p>It uses only the server-visible tick lifetime: the end-to-end duration of each main-thread tick and
 * the gap between ticks.
 *
 * <p>A fixed ring of the ticks seen, kept in arrays (no per-tick allocation): the TPS is the rate they span
 * over their own elapsed time, the MSPT their mean duration. {@link #applyTo} reports these only once
 * {@link #MIN_TICKS} ticks have run.
 */
public final class TickMeter {

    /** A minute of ticks at the 20 TPS a healthy server targets. */
    static final int WINDOW = 1200;

    /** The fewest ticks whose rate and MSPT to trust. */
    static final int MIN_TICKS = 100;

    /** Nanoseconds since the last tick beyond which the server counts as stalled rather than slow. */
    static final long STALL_NANOS = 3_000_000_000L;

    /** How long the stall guard waits for the server thread to answer its probe
     *  (see {@link #answers(Executor)}). */
    static final long PROBE_TIMEOUT_MILLIS = 1_000L;

    /**
     * Kept as doubles so the rate and mean divisions in applyTo are done in floating point.
     */
    private static final double NANOS_PER_SECOND = 1_000_000_000d;
    private static final double NANOS_PER_MILLI = 1_000_000d;

    /** Each completed tick's start time and duration, in nanoseconds — a fixed-size ring, oldest
     *  overwritten. */
    private final long[] starts = new long[WINDOW];
    /**
     * Indexed in step with starts: slot i of both arrays describes the same tick.
     */
    private final long[] durations = new long[WINDOW];
    /** The slot the next tick is recorded into. */
    private int next;
    /** How many ticks the buffer holds (at most {@link #WINDOW}). */
    private int count;
    /** The start time of the tick currently running on the main thread, or a negative value when no tick
     *  is in progress. */
    private long currentStart = -1L;
    /** The end time of the most recent completed main-thread tick. */
    private long lastEnd = -1L;
    /** A pause was reported; the next tick start clears the ring so the pause is not measured. */
    private boolean pauseSeen;
    /** The thread that completed the most recent tick. */
    private volatile Thread tickThread;
    /** Coalesces stall probes: while one is pending, no other is queued. */
    private final AtomicBoolean probePending = new AtomicBoolean();
    /**
     * Bound on the wait in answers, fixed at construction; the package-private constructor lets
     * another value be set.
     */
    private final long probeTimeoutMillis;

    /** A meter whose stall guard waits the default timeout for the server to answer a probe. */
    public TickMeter() {
        this(PROBE_TIMEOUT_MILLIS);
    }

    /** A meter whose stall guard gives up on an unanswered probe after {@code probeTimeoutMillis}. */
    TickMeter(long probeTimeoutMillis) {
        this.probeTimeoutMillis = probeTimeoutMillis;
    }

    /** Marks the start of a main-thread tick. If a pause was reported before, the ring starts over. */
    public synchronized void tickStarted(long nanos) {
        // Emptying the ring here means the following applyTo sees a count below MIN_TICKS and
        // reports warming-up, instead of a span that stretches across the pause.
        if (pauseSeen) {
            next = 0;
            count = 0;
            pauseSeen = false;
        }
        // Overwrites any start still open, so a start that never got an end is replaced and that
        // tick is never recorded.
        currentStart = nanos;
    }

    /**
     * Marks the end of the tick the matching {@link #tickStarted(long)} opened, recording its duration.
     * An end without an open tick is ignored.
     */
    public synchronized void tickEnded(long nanos) {
        // currentStart is negative both initially and after every end, so a second end for the
        // same tick is dropped as well.
        if (currentStart < 0) {
            return;
        }
        starts[next] = currentStart;
        // Clamped at zero so a clock reading earlier than the start cannot put a negative duration
        // into the MSPT total.
        durations[next] = Math.max(0L, nanos - currentStart);
        // Example: after slot 1199 is written, next wraps to 0 and the following tick overwrites
        // the oldest entry.
        next = (next + 1) % WINDOW;
        // count saturates at WINDOW; from then on the ring always holds the latest 1200 ticks.
        if (count < WINDOW) {
            count++;
        }
        currentStart = -1;
        lastEnd = nanos;
        // Remembered so answers can tell it is being called on the ticking thread and skip the
        // probe.
        tickThread = Thread.currentThread();
    }

    /** Forgets every tick, so the measurement starts cold. */
    public synchronized void reset() {
        next = 0;
        count = 0;
        currentStart = -1L;
        lastEnd = -1L;
        pauseSeen = false;
        tickThread = null;
        // Clearing the flag lets a new probe be queued even if an earlier one was never run.
        probePending.set(false);
    }

    /**
     * {@link #applyTo(PerformanceSample, long)}, plus the pause guard: when no tick has ended for longer
     * than {@link #STALL_NANOS} but the server thread still answers a probe — a task submitted to it — the
     * game is paused and the TPS is reported as missing ("paused") instead.
     *
     * <p>The probe blocks the calling thread, coalesced to one in flight and bounded by the probe timeout.
     */
    public PerformanceSample applyTo(PerformanceSample sample, long nowNanos, Executor serverThread) {
        // The stall test and the probe run outside the lock, so the blocking wait in answers does
        // not hold the monitor that tickStarted and tickEnded need on the server thread.
        if (serverThread != null && stalled(nowNanos) && answers(serverThread)) {
            synchronized (this) {
                // Rechecked under the lock because a tick may have started or ended while the
                // probe was waiting, which means the server is not paused.
                if (stalled(nowNanos)) {
                    pauseSeen = true;
                    return sample.tpsMissing("paused");
                }
            }
        }
        // No executor, no stall, an unanswered probe or a probe already pending all fall through
        // to the plain reading, whose span still runs up to nowNanos.
        return applyTo(sample, nowNanos);
    }

    /** The game loop has not ticked recently, and no tick is in progress. A gap before the first tick is
     *  not reported as a stall. */
    private synchronized boolean stalled(long nowNanos) {
        // Example: lastEnd at 10 s and nowNanos at 13.5 s give a 3.5 s gap, over STALL_NANOS, so
        // this counts as a stall when no tick is open.
        return lastEnd >= 0 && currentStart < 0
                && nowNanos - lastEnd > STALL_NANOS;
    }

    /** Whether the server thread runs the submitted probe within the timeout. A probe already pending
     *  does not queue another. */
    private boolean answers(Executor serverThread) {
        if (Thread.currentThread() == tickThread) {
            return true; // Called on the server thread itself, which is therefore alive.
        }
        // Only the caller that flips the flag from false to true submits a probe; any other caller
        // reports no answer at once instead of queueing another task.
        if (!probePending.compareAndSet(false, true)) {
            return false;
        }
        CountDownLatch ran = new CountDownLatch(1);
        try {
            serverThread.execute(new Runnable() {
                @Override
                public void run() {
                    // Cleared by the probe itself when it runs. A probe that timed out therefore
                    // blocks new probes until the server thread finally runs it or reset is
                    // called.
                    probePending.set(false);
                    ran.countDown();
                }
            });
        } catch (RuntimeException e) {
            probePending.set(false); // Rejected: the probe was never queued.
            return false;
        }
        try {
            // True only if the latch reached zero within the timeout.
            return ran.await(probeTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and treats the probe as unanswered.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Records the TPS and MSPT of the ticks held onto the {@code sample} once {@link #MIN_TICKS} ticks have
     * run. The span runs from the oldest held tick's start to {@code nowNanos}. Below {@link #MIN_TICKS} the
     * TPS is marked missing ("no-ticks" or "warming-up"), and on a non-positive span as "failed".
     */
    public synchronized PerformanceSample applyTo(PerformanceSample sample, long nowNanos) {
        if (count < MIN_TICKS) {
            return sample.tpsMissing(count == 0 ? "no-ticks" : "warming-up");
        }
        // Example: next 5 and count 1200 give (5 - 1200 + 1200) % 1200 = 5, the slot about to be
        // overwritten; next 150 and count 150 give 0.
        int oldest = (next - count + WINDOW) % WINDOW;
        // The span ends at nowNanos rather than at the last tick's end, so quiet time since the
        // last tick lowers the TPS.
        long span = nowNanos - starts[oldest];
        if (span <= 0) {
            return sample.tpsMissing("failed");
        }
        long total = 0L;
        for (int i = 0; i < count; i++) {
            total += durations[(oldest + i) % WINDOW];
        }
        // Example: 1200 ticks spanning 60e9 ns give 1200 * 1e9 / 60e9 = 20 TPS; a duration total
        // of 30e9 ns gives 30e9 / 1200 / 1e6 = 25 MSPT.
        return sample.tps(count * NANOS_PER_SECOND / span).mspt((double) total / count / NANOS_PER_MILLI);
    }
}
