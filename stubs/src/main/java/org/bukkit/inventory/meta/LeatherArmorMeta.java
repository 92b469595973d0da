// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.LeatherArmorMeta.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/** The data of dyeable leather armour. */
public interface LeatherArmorMeta extends ItemMeta {

    Color getColor();
}
