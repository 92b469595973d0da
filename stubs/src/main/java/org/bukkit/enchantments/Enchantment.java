// Stand-in for the Bukkit API class org.bukkit.enchantments.Enchantment: named only as a map key type.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

/** An enchantment. */
public abstract class Enchantment implements Keyed {
}
