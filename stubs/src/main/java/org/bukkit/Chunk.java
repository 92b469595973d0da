// Stand-in for the Bukkit API interface org.bukkit.Chunk.
package org.bukkit;

/** A loaded 16x16 column of a world (the plugin only counts them). */
public interface Chunk {
}
