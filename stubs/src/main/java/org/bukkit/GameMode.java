// Stand-in for the Bukkit API enum org.bukkit.GameMode.
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
