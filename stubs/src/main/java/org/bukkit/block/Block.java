// Stand-in for the Bukkit API interface org.bukkit.block.Block: only the members MC-Sync calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** One block of a world. */
public interface Block {

    Material getType();

    /** @deprecated as in the API: the legacy data value of pre-1.13 blocks */
    @Deprecated
    byte getData();

    BlockData getBlockData();

    Biome getBiome();

    boolean isEmpty();
}
