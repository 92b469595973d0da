// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.EnchantmentStorageMeta.
package org.bukkit.inventory.meta;

/** The data of an enchanted book. */
public interface EnchantmentStorageMeta extends ItemMeta {

    boolean hasStoredEnchants();
}
