// Stand-in for the Bukkit API enum org.bukkit.Rotation (item frame rotations).
package org.bukkit;

/** The eight rotations of an item in a frame, in the game's order. */
public enum Rotation {
    NONE, CLOCKWISE_45, CLOCKWISE, CLOCKWISE_135, FLIPPED, FLIPPED_45, COUNTER_CLOCKWISE, COUNTER_CLOCKWISE_45
}
