// Stand-in for the Bukkit API interface org.bukkit.UnsafeValues: no member is called at compile time.
package org.bukkit;

/** Server internals; MC-Sync looks its members up by reflection. */
public interface UnsafeValues {
}
