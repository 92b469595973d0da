// Stand-in for the Bukkit API interface org.bukkit.inventory.EntityEquipment.
package org.bukkit.inventory;

/** What a living entity wears and holds. */
public interface EntityEquipment {

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();
}
