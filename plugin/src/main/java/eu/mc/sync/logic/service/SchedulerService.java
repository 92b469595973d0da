/*
 * Runs one task on a single daemon thread in a self-rescheduling loop: each run returns its own
 * next delay, and the runnable re-arms itself instead of relying on a fixed rate. A volatile
 * running flag stops both new scheduling and queued runs; start sets it, and shutdown or a
 * rejected schedule clears it. Shutdown stops the executor, waits for a running fetch until the
 * deadline, then forces termination.
 */
package eu.mc.sync.logic.service;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SchedulerService {

    /** Longest we'll wait on the poll thread for an in-flight fetch during shutdown. */
    static final long SHUTDOWN_WAIT_MILLIS = 5_000;

    private final PlatformAdapter platform;
    private ScheduledExecutorService scheduler;
    /**
     * Written on the caller's thread and read on the poll thread, hence volatile.
     */
    private volatile boolean running;

    public interface SelfSchedulingTask {
        int FALLBACK_DELAY_SECONDS = 5;

        /**
         * Run one cycle, then return how many seconds to wait before the next.
         * A value &lt; 1 is raised to 1 second; an exception falls back to 5 seconds.
         */
        int runAndSuggestDelaySeconds();
    }

    public SchedulerService(PlatformAdapter platform) {
        this.platform = platform;
    }

    public void startMessageFetching(SelfSchedulingTask task) {
        if (platform.getDevMode())
            platform.logInfo("Starting message fetching scheduler...");
        running = true;
        // Single daemon-thread pool.
        scheduler = newScheduler();
        schedule(task, 0);
    }

    static ScheduledThreadPoolExecutor newScheduler() {
        ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(1, DaemonThreads.factory("poll"));
        // Drop delayed and periodic tasks once shutdown is called.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return executor;
    }

    private void schedule(SelfSchedulingTask task, long delaySeconds) {
        if (!running) return;
        try {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // Bail on an already-queued run if shutdown has begun.
                    if (!running) return;
                    // Stays 5 if the task throws, so the finally block re-arms with a 5-second
                    // delay. A suggestion of 0 or -3 becomes 1 second.
                    int nextDelay = SelfSchedulingTask.FALLBACK_DELAY_SECONDS;
                    try {
                        nextDelay = task.runAndSuggestDelaySeconds();
                    } catch (RuntimeException e) {
                        // Swallow the exception so it can't kill the scheduler thread;
                        // the task self-schedules below.
                        platform.logSevere("Error in scheduled task", e);
                        // The return still passes through the finally block, so this path also
                        // re-arms.
                        return;
                    } finally {
                        // Always re-arm so the cycle survives any failure, with a floor
                        // so a bad suggestion can't turn into a tight loop.
                        schedule(task, Math.max(1, nextDelay));
                    }
                }
            }, delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // Shutdown raced the schedule call: stop quietly.
            running = false;
        }
    }

    public void shutdown() {
        shutdown(Deadline.in(SHUTDOWN_WAIT_MILLIS));
    }

    /** Deadline-aware shutdown. */
    public void shutdown(Deadline deadline) {
        running = false;
        if (scheduler == null) return;
        if (platform.getDevMode()) platform.logInfo("Shutting down scheduler...");
        scheduler.shutdown();
        try {
            // Give a fetch already in flight time to finish before forcing shutdown.
            if (!scheduler.awaitTermination(deadline.remainingMillis(SHUTDOWN_WAIT_MILLIS), TimeUnit.MILLISECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt status swallowed by the catch so callers up the stack still
            // see it.
            Thread.currentThread().interrupt();
        }
    }
}
