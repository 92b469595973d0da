/*
 * Reads blocks for the scene around a player. of gives a block's state as the canonical string
 * Surroundings uses, id[k=v,...] with the properties sorted: from the block data's own state
 * string where the server has block data (1.13 and later), otherwise from the material and its
 * legacy data value. minHeight gives the lowest y of a world, 0 where the server cannot say.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.scene.Surroundings;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Block states and world heights as the scene capture needs them.
 */
final class BukkitBlockStates {

    private static final Method MIN_HEIGHT = BukkitReflection.method("org.bukkit.World", "getMinHeight");

    private static final Method BLOCK_DATA = BukkitReflection.method("org.bukkit.block.Block", "getBlockData");

    private static final Method AS_STRING =
        BukkitReflection.method("org.bukkit.block.data.BlockData", "getAsString");

    private BukkitBlockStates() {
    }

    /** The lowest block y of {@code world}; 0 on servers from before worlds reached below it. */
    static int minHeight(World world) {
        Object height = BukkitReflection.call(MIN_HEIGHT, world);
        return height instanceof Number ? ((Number) height).intValue() : 0;
    }

    /**
     * The canonical state of {@code block}, such as {@code minecraft:oak_stairs[facing=east,half=bottom]}.
     */
    @SuppressWarnings("deprecation")
    static String of(Block block) {
        Object state = BukkitReflection.call(AS_STRING, BukkitReflection.call(BLOCK_DATA, block));
        if (!(state instanceof String)) {
            return Surroundings.legacyState(
                "minecraft:" + block.getType().name().toLowerCase(Locale.ROOT), block.getData());
        }
        // The server writes the properties in its own order; Surroundings.state sorts them.
        String text = (String) state;
        int open = text.indexOf('[');
        if (open < 0 || !text.endsWith("]")) {
            return text;
        }
        String[] pairs = text.substring(open + 1, text.length() - 1).split(",");
        String[] names = new String[pairs.length];
        String[] values = new String[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            int equals = pairs[i].indexOf('=');
            names[i] = pairs[i].substring(0, equals);
            values[i] = pairs[i].substring(equals + 1);
        }
        return Surroundings.state(text.substring(0, open), names, values);
    }
}
