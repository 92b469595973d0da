// Stand-in for the Bukkit API interface org.bukkit.entity.Item (a dropped item).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item lying on the ground. */
public interface Item extends Entity {

    ItemStack getItemStack();
}
