/*
 * Reference-counts one single-thread ScheduledThreadPoolExecutor and one single-thread worker
 * pool. open creates both when none exist and counts a lease; release shuts both down when the
 * count reaches zero. Each Lease keeps the executor and worker it was opened with and records
 * every Future it creates, so close can cancel them all before giving back its count. Timer tasks
 * run on the timer thread, while work tasks wait out their delay there and are then submitted to
 * the worker.
 */
package eu.mc.sync.logic.services.general;

import eu.mc.sync.logic.services.report.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A timer thread shared by the bot's subsystems, plus a worker thread for
 * slower tasks. Both exist only while at least one lease is open.
 *
 * Subsystems do not share the executor directly: they open a Lease, which
 * tracks what they scheduled and cancels all of it in one call. Closing the
 * last lease shuts the threads down.
 */
public final class SharedTimer {
    /**
     * Passed through DaemonThreads, giving the threads "mc-sync-timer" and "mc-sync-timer-work".
     */
    static final String THREAD = "timer";
    static final String WORK = "-work";
    static final long WORK_IDLE_SECONDS = 30;

    /**
     * The process-wide instance that acquire opens leases on; the package-private constructor
     * allows separate instances.
     */
    private static final SharedTimer SHARED = new SharedTimer(THREAD);

    private final String threadName;

    /**
     * executor, worker and leases are read and changed only under this instance's lock, and both
     * pools are null exactly when no lease is open.
     */
    private ScheduledThreadPoolExecutor executor;
    private ThreadPoolExecutor worker;
    private int leases;

    SharedTimer(String threadName) {
        this.threadName = threadName;
    }

    public static Lease acquire(String component) {
        return SHARED.open(component);
    }

    synchronized Lease open(String component) {
        if (executor == null) {
            ScheduledThreadPoolExecutor created =
                    new ScheduledThreadPoolExecutor(1, DaemonThreads.factory(threadName));
            // Cancelled tasks leave the queue at once, so long delays from closed leases do not
            // stay queued.
            created.setRemoveOnCancelPolicy(true);
            // After shutdown, pending delayed and periodic tasks are dropped instead of run.
            created.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            created.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            executor = created;

            // One thread that retires once nothing has run for a while, so
            // slow tasks stay off the timer thread.
            ThreadPoolExecutor work = new ThreadPoolExecutor(1, 1,
                    WORK_IDLE_SECONDS, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    DaemonThreads.factory(threadName + WORK));
            // The single core thread exits after WORK_IDLE_SECONDS without work, and the next
            // submit starts a new one.
            work.allowCoreThreadTimeOut(true);
            worker = work;
        }
        leases++;
        return new Lease(this, component, executor, worker);
    }

    private synchronized void release(ScheduledThreadPoolExecutor owner) {
        // Only a lease opened on the current executor counts down, so a lease from an executor
        // already shut down cannot retire a newer one.
        if (owner != executor) {
            return;
        }
        leases--;
        if (leases <= 0) {
            leases = 0;
            // shutdownNow interrupts running tasks and discards queued ones on both pools.
            executor.shutdownNow();
            executor = null;
            worker.shutdownNow();
            worker = null;
        }
    }

    /** The thread only exists while a lease is open. */
    synchronized boolean isRunning() {
        return executor != null;
    }

    /** Open leases keep the thread alive; the last close retires it. */
    synchronized int openLeases() {
        return leases;
    }

    public static final class Lease {
        private final SharedTimer timer;
        private final String component;
        private final ScheduledThreadPoolExecutor executor;
        private final ThreadPoolExecutor worker;
        /**
         * Futures created through this lease, guarded by the lease's lock and pruned of finished
         * ones on every add.
         */
        private final List<Future<?>> tasks = new ArrayList<Future<?>>();
        private boolean closed;

        private Lease(SharedTimer timer, String component,
                      ScheduledThreadPoolExecutor executor, ThreadPoolExecutor worker) {
            this.timer = timer;
            this.component = component;
            this.executor = executor;
            this.worker = worker;
        }

        /** Runs once after the given delay. False (and no task) once closed. */
        public boolean schedule(Runnable task, long delay, TimeUnit unit) {
            return add(task, -1L, delay, unit);
        }

        /** Runs as soon as possible, but still on the shared thread. */
        public boolean execute(Runnable task) {
            // With zero delay the task is queued behind whatever is already due on the timer
            // thread.
            return schedule(task, 0L, TimeUnit.MILLISECONDS);
        }

        /**
         * Runs repeatedly with a fixed delay *between* runs - a slow run
         * delays the next one instead of queueing up behind it.
         */
        public boolean scheduleWithFixedDelay(Runnable task, long initialDelay, long delay,
                                              TimeUnit unit) {
            if (delay <= 0) {
                throw new IllegalArgumentException("delay must be positive");
            }
            return add(task, initialDelay, delay, unit);
        }

        /**
         * Off-timer slow path: runs after the given delay on a worker that the
         * shared timer starts on demand and retires when idle. Returns null
         * once closed.
         */
        public synchronized ScheduledFuture<?> scheduleWork(Runnable task, long delay,
                                                            TimeUnit unit) {
            if (closed) {
                return null;
            }
            // Wrapped before the handover, so a failure on the worker is reported under this
            // component too.
            final Runnable guarded = guarded(task);
            // The delay runs on the timer thread, which then hands the task to the worker.
            try {
                ScheduledFuture<?> handOver = executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        submit(guarded);
                    }
                }, delay, unit);
                // The returned future covers only the delay stage. submit keeps the worker-side
                // future in tasks, so close cancels both stages.
                prune();
                tasks.add(handOver);
                return handOver;
            } catch (RejectedExecutionException stopped) {
                return null;
            }
        }

        /** No-op once the lease is closed. */
        public boolean executeWork(Runnable task) {
            return scheduleWork(task, 0L, TimeUnit.MILLISECONDS) != null;
        }

        /**
         * Runs repeatedly with a fixed delay between runs, like
         * scheduleWithFixedDelay - except every run happens on the worker.
         */
        public boolean scheduleWorkWithFixedDelay(final Runnable task, long initialDelay,
                                                  final long delay, final TimeUnit unit) {
            if (delay <= 0) {
                throw new IllegalArgumentException("delay must be positive");
            }
            return scheduleWork(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // Re-arms after every run, a failed one included, before the failure
                        // reaches the guard around this runnable. Once the lease is closed,
                        // scheduleWork returns null and the chain ends.
                        scheduleWork(this, delay, unit);
                    }
                }
            }, initialDelay, unit) != null;
        }

        // Hands a task to the worker; a rejection must not reach the timer
        // thread as an exception.
        private synchronized void submit(Runnable guarded) {
            // submit runs on the timer thread; checking closed under the lease lock means a
            // handover that races with close submits nothing.
            if (closed) {
                return;
            }
            try {
                prune();
                tasks.add(worker.submit(guarded));
            } catch (RejectedExecutionException stopped) {
                // Worker already shut down.
            }
        }

        // delay < 0 marks the one-shot schedule(); every other task is
        // fixed-delay by construction.
        private synchronized boolean add(Runnable task, long initialDelay, long delay,
                                         TimeUnit unit) {
            if (closed) {
                return false;
            }
            Runnable guarded = guarded(task);
            try {
                // A negative initialDelay selects a one-shot run, which is how schedule passes -1;
                // otherwise the task repeats with a fixed delay.
                ScheduledFuture<?> future = initialDelay < 0
                        ? executor.schedule(guarded, delay, unit)
                        : executor.scheduleWithFixedDelay(guarded, initialDelay, delay, unit);
                // Keeps the task list from growing with finished tasks.
                prune();
                tasks.add(future);
                return true;
            } catch (RejectedExecutionException stopped) {
                return false;  // timer already shut down by someone else
            }
        }

        // Drops the bookkeeping of tasks that are done.
        private void prune() {
            // Walks backwards, so removing an index does not shift entries not yet visited.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.get(i).isDone()) {
                    tasks.remove(i);
                }
            }
        }

        // A throwing task would cancel every *future* run of itself (fixed
        // delay semantics); failures are reported instead of propagated.
        private Runnable guarded(Runnable task) {
            return new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable failure) {
                        // The failure is passed to ErrorReporter.capture with this lease's
                        // component name.
                        ErrorReporter.capture(component, failure);
                    }
                }
            };
        }

        /** Cancels (and tries to interrupt) everything this lease scheduled. */
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                for (Future<?> future : tasks) {
                    // cancel(true) interrupts a task that is running, on either the timer thread
                    // or the worker.
                    future.cancel(true);
                }
                tasks.clear();
            }
            // Called after the lease's lock is released, so this lock is never held while waiting
            // for the timer's lock.
            timer.release(executor);
        }

        public synchronized boolean isClosed() {
            return closed;
        }
    }
}
