// Stand-in for the server's BukkitScheduler (CraftScheduler): tasks by tick on the main thread, or on worker threads.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Synchronous tasks run on the main thread at the tick they are due (at the earliest the next
 * tick), repeating ones every period ticks; asynchronous ones run on worker threads after the same
 * delays in real time (50 ms a tick). A task's exception is logged and does not stop it repeating.
 */
final class Scheduler implements BukkitScheduler {

    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger workers = new AtomicInteger();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread - " + workers.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    Scheduler(StandinServer server) {
        this.server = server;
    }

    /** Runs the synchronous tasks due at this tick, in the order they were scheduled. */
    void mainThreadHeartbeat(long tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.sync && task.nextRun <= tick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingInt(Task::getTaskId));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.run();
            if (task.period > 0 && !task.cancelled) {
                task.nextRun = tick + task.period;
            } else {
                tasks.remove(task.id);
            }
        }
    }

    void shutdown() {
        tasks.clear();
        async.shutdownNow();
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, period);
        tasks.put(task.id, task);
        if (sync) {
            task.nextRun = currentTick + Math.max(1, delay);
        } else if (period > 0) {
            task.future = async.scheduleAtFixedRate(task::run, Math.max(0, delay) * 50, period * 50, TimeUnit.MILLISECONDS);
        } else {
            task.future = async.schedule(() -> {
                task.run();
                tasks.remove(task.id);
            }, Math.max(0, delay) * 50, TimeUnit.MILLISECONDS);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, 0, -1, true);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.owner == plugin) {
                cancelTask(task.id);
            }
        }
    }

    /** One scheduled task. */
    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;
        volatile ScheduledFuture<?> future;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for "
                        + owner.getDescription().getFullName() + " generated an exception", t);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            ScheduledFuture<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        }
    }
}
