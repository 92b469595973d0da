// Stand-in for the Bukkit API type org.bukkit.block.Biome (an interface since 1.21.3).
package org.bukkit.block;

import org.bukkit.Keyed;

/** A biome. */
public interface Biome extends Keyed {
}
