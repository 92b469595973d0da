/*
 * Hands work from any thread to the server tick. add queues a task only while open, run drains the
 * tasks present when it starts, and close refuses new tasks and empties the queue. The open flag
 * and the queue change together under the lock, while run polls the lock-free queue without it. A
 * new instance starts closed, so add returns false until open is called.
 */
package eu.mc.sync.logic.services.scene;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/** Runs queued work on the next server tick. */
public final class NextTick {

    /** The most distinct failures that are reported; later ones are dropped. */
    static final int MAX_REPORTED = 32;

    private final ConcurrentLinkedQueue<Runnable> tasks;
    private final Consumer<String> report;
    private final Set<String> reported = new HashSet<>();
    private boolean open;
    // Synchronizes the open and close transitions against add. Without it a task can land in
    // the queue after the flush that clears it.
    private final Object lock = new Object();

    public NextTick(Consumer<String> report) {
        this(report, new ConcurrentLinkedQueue<>());
    }

    /** Takes the queue to use. */
    NextTick(Consumer<String> report, ConcurrentLinkedQueue<Runnable> tasks) {
        this.report = report;
        this.tasks = tasks;
    }

    /** Queues a task for the next tick; false while closed. */
    public boolean add(Runnable task) {
        synchronized (lock) {
            if (!open) return false;
            tasks.add(task);
            return true;
        }
    }

    /**
     * Runs the queued tasks. One task throwing does not cost the others.
     *
     * <p>Only what is queued before this call runs. A task queued by a task runs on the next
     * call.
     */
    public void run() {
        // The count is fixed from the size at entry, so tasks queued during the loop wait for the
        // next call. A null poll means the queue emptied meanwhile, for example through close.
        for (int left = tasks.size(); left > 0; left--) {
            Runnable task = tasks.poll();
            if (task == null) return;
            // Only RuntimeException is caught; an Error ends the loop and leaves the tasks not yet
            // polled in the queue.
            try {
                task.run();
            } catch (RuntimeException e) {
                failed(e);
            }
        }
    }

    private void failed(RuntimeException e) {
        // Each distinct failure is reported once.
        String key = e.getClass().getName() + ": " + e.getMessage();
        // The key set is never cleared, so the cap lasts for the life of the instance. Once it is
        // full, even new kinds of failure go unreported, and a key already present is skipped
        // because add returns false.
        if (reported.size() >= MAX_REPORTED || !reported.add(key)) return;
        try {
            report.accept("MC-Sync: a task on the server tick failed: " + e);
        } catch (RuntimeException ignored) {
            // The log line must not be a second failure.
        }
    }

    /** Starts taking tasks. */
    public void open() {
        synchronized (lock) {
            open = true;
        }
    }

    /** Refuses new tasks and drops the queued ones. */
    public void close() {
        synchronized (lock) {
            open = false;
            tasks.clear();
        }
    }
}
