/*
 * Keeps at most one pending run of a task. Each runWithin call either leaves a pending run that is
 * due at the same time or earlier, or cancels it and arms a new one at the earlier deadline. next,
 * nextAtNanos and current are shared under the instance lock. current holds a token that only the
 * most recently armed run matches, so a superseded run that has already started returns without
 * firing the task.
 */
package eu.mc.sync.logic.services.general;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A timer that coalesces bursts: every call arms (or shortens) a single pending
 * run, and the task fires once at the earliest deadline requested.
 */
public final class CoalescingTimer {
    /** The part of an executor service the timer needs. */
    public interface Scheduler {
        Future<?> schedule(Runnable task, long delay, TimeUnit unit);
    }

    private final Scheduler scheduler;
    private final Runnable task;
    private Future<?> next;
    /**
     * The System.nanoTime deadline of the pending run in next.
     */
    private long nextAtNanos;
    private Object current;

    public CoalescingTimer(final ScheduledExecutorService executor, Runnable task) {
        this(new Scheduler() {
            @Override
            public Future<?> schedule(Runnable run, long delay, TimeUnit unit) {
                return executor.schedule(run, delay, unit);
            }
        }, task);
    }

    public CoalescingTimer(Scheduler scheduler, Runnable task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    /**
     * Arms a run due within the given time, unless one is already due at that
     * point or earlier.
     *
     * @return whether a new run was armed
     */
    public synchronized boolean runWithin(long delay, TimeUnit unit) {
        long at = System.nanoTime() + unit.toNanos(delay);
        if (next != null && !next.isDone()) {
            // Compared by difference so the result stays correct if nanoTime wraps. For example,
            // with a run pending in 100 ms, runWithin(200 ms) returns false, while runWithin(50
            // ms) cancels it and arms a new one.
            if (nextAtNanos - at <= 0) return false;
            next.cancel(false);
        }
        final Object token = new Object();
        current = token;
        next = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (CoalescingTimer.this) {
                    if (current != token) return;
                    // Cleared before the task runs outside the lock, so the task itself can call
                    // runWithin and arm a new run.
                    current = null;
                    next = null;
                }
                task.run();
            }
        }, delay, unit);
        nextAtNanos = at;
        return true;
    }

    /** Drops the armed run, if any - the task does not fire for it afterwards. */
    public synchronized void cancel() {
        // Clearing current also stops a run that has already started but not yet passed its token
        // check.
        current = null;
        if (next != null) {
            next.cancel(false);
            next = null;
        }
    }
}
