// Stand-in for a server's world (CraftWorld): a flat world around the spawn, with game rules.
package standin.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The overworld "world": stone up to y 60, dirt, grass at y 63, air above, plains everywhere.
 * The 17x17 chunks around the spawn are loaded. Game rules keep their text values.
 */
final class StandinWorld implements World {

    /** The loaded chunks reach this many chunks out from the spawn chunk. */
    private static final int LOADED_RADIUS = 8;

    private final StandinServer server;
    private final File folder;
    private final Map<String, String> gameRules = new ConcurrentHashMap<>();

    StandinWorld(StandinServer server, File folder) {
        this.server = server;
        this.folder = folder;
        gameRules.put("showDeathMessages", "true");
        gameRules.put("announceAdvancements", "true");
        gameRules.put("sendCommandFeedback", "true");
        gameRules.put("keepInventory", "false");
    }

    @Override
    public String getName() {
        return folder.getName();
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new FlatBlock(y);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return Math.abs(x) <= LOADED_RADIUS && Math.abs(z) <= LOADED_RADIUS;
    }

    /** One chunk for each loaded column (the plugin only counts them). */
    @Override
    public Chunk[] getLoadedChunks() {
        Chunk[] chunks = new Chunk[(2 * LOADED_RADIUS + 1) * (2 * LOADED_RADIUS + 1)];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = new Chunk() {
            };
        }
        return chunks;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(server.online());
    }

    /** The players within the box around the location. */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Player player : server.online()) {
            Location at = player.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                near.add(player);
            }
        }
        return near;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    @Deprecated
    public String getGameRuleValue(String rule) {
        return rule == null ? null : gameRules.get(rule);
    }

    /** @return false when the world has no such rule */
    boolean setGameRule(String rule, String value) {
        return gameRules.replace(rule, value) != null;
    }

    /** One block of the flat world; it is its own block data. */
    private final class FlatBlock implements Block, BlockData {
        private final int y;

        FlatBlock(int y) {
            this.y = y;
        }

        @Override
        public Material getType() {
            return y > 63 ? Material.AIR : y == 63 ? Material.GRASS_BLOCK : y > 60 ? Material.DIRT : Material.STONE;
        }

        @Override
        @Deprecated
        public byte getData() {
            return 0;
        }

        @Override
        public BlockData getBlockData() {
            return this;
        }

        @Override
        public Biome getBiome() {
            return () -> NamespacedKey.minecraft("plains");
        }

        @Override
        public boolean isEmpty() {
            return getType() == Material.AIR;
        }

        @Override
        public String getAsString() {
            return getType().getKey() + (getType() == Material.GRASS_BLOCK ? "[snowy=false]" : "");
        }
    }
}
