// Stand-in for the Bukkit API enum org.bukkit.block.BlockFace.
package org.bukkit.block;

/** The faces of a block and the directions between them. */
public enum BlockFace {
    NORTH, EAST, SOUTH, WEST, UP, DOWN, NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST, SELF
}
