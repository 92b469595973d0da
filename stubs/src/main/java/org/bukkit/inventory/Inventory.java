// Stand-in for the Bukkit API interface org.bukkit.inventory.Inventory.
package org.bukkit.inventory;

/** Numbered item slots. */
public interface Inventory {

    int getSize();

    /** @return the stack in the slot, or null when it is empty */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);
}
