/*
 * One named daemon thread that runs queued tasks one at a time, in the order they came. The queue
 * is bounded: submit refuses a task when it is full or when the worker is shut down, and the
 * caller tells the two apart through isShutdown. A shutdown stops intake, lets the queued tasks
 * finish within the timeout and then interrupts whatever still runs. The thread starts with the
 * first task.
 */
package eu.mc.sync.logic.services.general;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A single-threaded task queue with a fixed capacity.
 */
public final class Worker {

    private final ThreadPoolExecutor executor;

    /**
     * @param threadName the thread's name, under the {@link DaemonThreads#PREFIX}
     * @param queueCapacity how many tasks may wait besides the one running
     */
    public Worker(String threadName, int queueCapacity) {
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(queueCapacity), DaemonThreads.factory(threadName));
    }

    /** Queues the task; false when the queue is full or the worker is shut down. */
    public boolean submit(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException refused) {
            return false;
        }
    }

    /** True once a shutdown began; from then on every submit is refused. */
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    /** {@link #shutdownWithin} in seconds. */
    public void shutdown(int timeoutSeconds) {
        shutdownWithin(timeoutSeconds * 1000L);
    }

    /**
     * Stops taking tasks and waits up to {@code timeoutMillis} for the queued ones to finish, then
     * interrupts the running one and drops the rest.
     */
    public void shutdownWithin(long timeoutMillis) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restored so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
