// Stand-in for the Bukkit API interface org.bukkit.inventory.ItemFactory: no member is called at compile time.
package org.bukkit.inventory;

/** Makes item metadata; MC-Sync looks its members up by reflection. */
public interface ItemFactory {
}
