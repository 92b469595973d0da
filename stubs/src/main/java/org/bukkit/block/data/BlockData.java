// Stand-in for the Bukkit API interface org.bukkit.block.data.BlockData.
package org.bukkit.block.data;

/** A block's type and state. */
public interface BlockData {

    /** @return the canonical state text, {@code minecraft:id[key=value,...]} */
    String getAsString();
}
