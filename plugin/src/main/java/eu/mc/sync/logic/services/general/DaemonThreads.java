/*
 * Builds ThreadFactory instances whose threads are always daemons and named under PREFIX, with
 * either one fixed name or the name plus an increasing number. factory, numbered and thread all
 * pass their argument through name, so callers may give either the short or the full name.
 */
package eu.mc.sync.logic.services.general;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named daemon threads for the bot, all under the "mc-sync-" prefix.
 */
public final class DaemonThreads {
    public static final String PREFIX = "mc-sync-";

    /** The full thread name: "restart" is "mc-sync-restart". */
    public static String name(String thread) {
        // Applying name twice changes nothing: "timer" becomes "mc-sync-timer", and
        // "mc-sync-timer" stays as it is.
        return thread.startsWith(PREFIX) ? thread : PREFIX + thread;
    }

    /** Threads under a fixed name. */
    public static Factory factory(String thread) {
        return new Factory(name(thread), false, Thread.NORM_PRIORITY);
    }

    /** Threads told apart by a numeric suffix: "mc-sync-timer-N". */
    public static Factory numbered(String thread) {
        return new Factory(name(thread), true, Thread.NORM_PRIORITY);
    }

    public static Thread thread(String thread, Runnable task) {
        return factory(thread).newThread(task);
    }

    private DaemonThreads() {}

    public static final class Factory implements ThreadFactory {
        private final String name;
        private final boolean numbered;
        private final int priority;
        /**
         * The count belongs to one factory; lowPriority returns a new factory, so its numbering
         * starts again.
         */
        private final AtomicInteger count = new AtomicInteger();

        private Factory(String name, boolean numbered, int priority) {
            this.name = name;
            this.numbered = numbered;
            this.priority = priority;
        }

        /** The same factory, but its threads run at the minimum priority. */
        public Factory lowPriority() {
            return new Factory(name, numbered, Thread.MIN_PRIORITY);
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable,
                    numbered ? name + "-" + count.incrementAndGet() : name);
            thread.setDaemon(true);
            // At NORM_PRIORITY setPriority is not called, so the thread keeps the priority it
            // inherits from the thread that created it.
            if (priority != Thread.NORM_PRIORITY) thread.setPriority(priority);
            return thread;
        }
    }
}
