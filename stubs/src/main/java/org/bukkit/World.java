// Stand-in for the Bukkit API interface org.bukkit.World: only the members MC-Sync calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** A loaded world. */
public interface World {

    String getName();

    File getWorldFolder();

    Environment getEnvironment();

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Location getSpawnLocation();

    int getMinHeight();

    int getMaxHeight();

    /** @deprecated as in the API: use the typed game rules. */
    @Deprecated
    String getGameRuleValue(String rule);

    /** The kind of a world. */
    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
