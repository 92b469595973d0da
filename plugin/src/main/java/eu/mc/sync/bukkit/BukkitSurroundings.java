/*
 * Reads the blocks and figures around a player for a Surroundings scan, either at once through of
 * or split in two through capture. WorldReader turns offsets from the player's block position into
 * block-state strings and caches whether the current chunk is loaded. Blocks in unloaded chunks
 * read as null, and heights outside the world read as air. Both paths return null when the
 * player's location has no world.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.SceneFigures;
import eu.mc.sync.logic.services.scene.Surroundings;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class BukkitSurroundings {

    private BukkitSurroundings() {}

    /**
     * Scans immediately, reading live entities through BukkitFigures.of.
     */
    static Surroundings of(Player player) {
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return null;
        }
        return Surroundings.scan(
            location.getYaw(),
            new WorldReader(world, location.getBlockX(), location.getBlockY(), location.getBlockZ()),
            BukkitFigures.of(player, location));
    }

    /**
     * Split capture: the player's position, facing and nearby figures are read
     * here, while the block scan is deferred to the returned
     * {@link SceneCapture#scan()}. {@link SceneFigures#frozen} snapshots the
     * figures so the deferred scan does not read live entities.
     */
    static SceneCapture capture(Player player) {
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return null;
        }
        // The deferred scan reuses this location and the yaw copied here rather than reading the
        // player again.
        final float yaw = location.getYaw();
        final SceneFigures.Source<Entity> figures = SceneFigures.frozen(BukkitFigures.source(player, location));
        return new SceneCapture(
            location.getBlockX(),
            location.getBlockZ(),
            new SceneCapture.Chunks() {
                @Override
                public boolean isLoaded(int chunkX, int chunkZ) {
                    // Answers chunk-load queries directly from the world captured at capture time.
                    return world.isChunkLoaded(chunkX, chunkZ);
                }
            },
            new SceneCapture.Scan() {
                @Override
                public Surroundings scan() {
                    return Surroundings.scan(
                        yaw,
                        new WorldReader(world, location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                        SceneFigures.collect(
                            figures, location.getX(), location.getY(), location.getZ(),
                            location.getBlockX(), location.getBlockY(), location.getBlockZ()));
                }
            });
    }

    /**
     * Reader for one scan centred on a block origin; its chunk cache makes it stateful, and each
     * scan builds a fresh one.
     */
    private static final class WorldReader implements Surroundings.Reader {

        private final World world;
        private final int originX;
        private final int originY;
        private final int originZ;

        /**
         * Lowest buildable y, taken from BukkitBlockStates; maxY is exclusive.
         */
        private final int minY;

        private final int maxY;

        /**
         * Integer.MIN_VALUE marks that no chunk is cached yet; no block coordinate shifts to it,
         * so the first read always checks loading.
         */
        private int chunkX = Integer.MIN_VALUE;
        private int chunkZ = Integer.MIN_VALUE;
        private boolean chunkLoaded;

        private WorldReader(World world, int x, int y, int z) {
            this.world = world;
            this.originX = x;
            this.originY = y;
            this.originZ = z;
            this.minY = BukkitBlockStates.minHeight(world);
            this.maxY = world.getMaxHeight();
        }

        @Override
        public String stateAt(int dx, int dy, int dz) {
            int x = originX + dx;
            int y = originY + dy;
            int z = originZ + dz;
            // The arithmetic shift rounds negatives down: x = -1 falls in chunk -1 and x = 17 in
            // chunk 1. Consecutive reads in the same chunk reuse the cached loaded flag.
            if ((x >> 4) != chunkX || (z >> 4) != chunkZ) {
                chunkX = x >> 4;
                chunkZ = z >> 4;
                chunkLoaded = world.isChunkLoaded(chunkX, chunkZ);
            }
            if (!chunkLoaded) {
                return null; // unknown, not air
            }
            if (y < minY || y >= maxY) {
                // Outside the build height everything reads as air.
                return "minecraft:air";
            }
            Block block = world.getBlockAt(x, y, z);
            // Empty blocks are reported as the air id without calling BukkitBlockStates.
            if (block.isEmpty()) {
                return "minecraft:air";
            }
            return BukkitBlockStates.of(block);
        }

    }

}
