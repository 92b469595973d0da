// Stand-in for the Bukkit API enum org.bukkit.advancement.AdvancementDisplayType (the frame).
package org.bukkit.advancement;

/** The frame an advancement is drawn in. */
public enum AdvancementDisplayType {
    TASK, CHALLENGE, GOAL
}
