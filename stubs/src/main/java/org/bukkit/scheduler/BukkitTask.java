// Stand-in for the Bukkit API interface org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

/** A scheduled task (the plugin keeps none of its handles, so no member is stood in for). */
public interface BukkitTask {
}
