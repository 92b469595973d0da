// Stand-in for the Bukkit API interface org.bukkit.entity.ItemFrame.
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

/** An item frame. */
public interface ItemFrame extends Hanging {

    ItemStack getItem();

    Rotation getRotation();
}
