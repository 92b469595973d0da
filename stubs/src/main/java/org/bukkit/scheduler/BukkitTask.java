// Stand-in for the Bukkit API interface org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task. */
public interface BukkitTask {

    int getTaskId();

    Plugin getOwner();

    /** @return whether it runs on the server thread */
    boolean isSync();

    boolean isCancelled();

    void cancel();
}
