// Stand-in for the Bukkit API interface org.bukkit.entity.Hanging.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

/** An entity hung on a block face. */
public interface Hanging extends Entity {

    BlockFace getFacing();
}
