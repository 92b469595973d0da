// Stand-in for the Bukkit API enum org.bukkit.event.EventPriority.
package org.bukkit.event;

/** Handler order: LOWEST runs first, MONITOR last (and should only watch). */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
