// Stand-in for the server's BukkitScheduler (CraftScheduler): tasks by tick on the main thread.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run on the main thread at the tick after they were scheduled, in the order they were
 * scheduled. A task's exception is logged.
 */
final class Scheduler implements BukkitScheduler {

    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private volatile long currentTick;

    Scheduler(StandinServer server) {
        this.server = server;
    }

    /** Runs the tasks due at this tick, in the order they were scheduled. */
    void mainThreadHeartbeat(long tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.nextRun <= tick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingInt(task -> task.id));
        for (Task task : due) {
            // A task an earlier one cancelled is gone from the map and does not run.
            if (tasks.remove(task.id) != null) {
                task.run();
            }
        }
    }

    void shutdown() {
        tasks.clear();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, currentTick + 1);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(task -> task.owner == plugin);
    }

    /** One scheduled task. */
    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long nextRun;

        Task(int id, Plugin owner, Runnable runnable, long nextRun) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for "
                        + owner.getDescription().getFullName() + " generated an exception", t);
            }
        }
    }
}
