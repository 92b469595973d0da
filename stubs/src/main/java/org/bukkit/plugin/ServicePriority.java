// Stand-in for the Bukkit API enum org.bukkit.plugin.ServicePriority.
package org.bukkit.plugin;

/** Which of several providers of a service wins: the highest. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
