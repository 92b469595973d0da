/*
 * Pairs a player's feet column with two callbacks. ready polls the chunk lookup over the square of
 * blocks around the feet, and scan runs the traversal. scan does not check ready itself, so the
 * caller must wait until ready returns true.
 */
package eu.mc.sync.logic.services.scene;

/** Scans the area around a player once the chunks within 12 blocks of the feet are loaded. */
public final class SceneCapture {

    private final int feetX;
    private final int feetZ;

    private final Chunks chunks;

    private final Scan scan;

    public SceneCapture(int feetX, int feetZ, Chunks chunks, Scan scan) {
        this.feetX = feetX;
        this.feetZ = feetZ;
        this.chunks = chunks;
        this.scan = scan;
    }

    /** True when every chunk within 12 blocks of the feet is loaded. */
    public boolean ready() {
        // >> 4 turns block coordinates into chunk coordinates and floors negatives. So feetX -3
        // covers blocks -15..9, which is chunks -1..0, and feetX 20 covers chunks 0..2.
        int fromX = (feetX - 12) >> 4;
        int toX = (feetX + 12) >> 4;
        int fromZ = (feetZ - 12) >> 4;
        int toZ = (feetZ + 12) >> 4;
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                if (!chunks.isLoaded(x, z)) return false;
            }
        }
        return true;
    }

    public Surroundings scan() {
        return scan.scan();
    }

    /** Tells whether a chunk is loaded. */
    public interface Chunks {
        boolean isLoaded(int chunkX, int chunkZ);
    }

    /** The traversal itself, run once the area is loaded. */
    public interface Scan {
        Surroundings scan();
    }
}
