// Stand-in for the Bukkit API interface org.bukkit.scheduler.BukkitScheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs plugin tasks on the server thread at a tick (20 ticks a second). */
public interface BukkitScheduler {

    /** Runs the task on the server thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Drops the plugin's tasks that have not run yet. */
    void cancelTasks(Plugin plugin);
}
