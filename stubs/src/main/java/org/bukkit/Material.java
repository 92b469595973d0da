// Stand-in for the Bukkit API enum org.bukkit.Material: a few block and item types with key and durability.
package org.bukkit;

import java.util.Locale;

/**
 * Block and item types. The stand-in holds only a handful, enough for a player's inventory and the
 * ground around them.
 */
public enum Material implements Keyed {
    AIR(0), STONE(0), DIRT(0), GRASS_BLOCK(0), OAK_PLANKS(0), OAK_LOG(0), TORCH(0), BREAD(0),
    DIAMOND_SWORD(1561), IRON_PICKAXE(250), BOW(384), SHIELD(336), ENCHANTED_BOOK(0), SADDLE(0),
    LEATHER_HELMET(55), LEATHER_CHESTPLATE(80), IRON_LEGGINGS(225), DIAMOND_BOOTS(429);

    private final short maxDurability;

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    /** @return how much wear the item takes, 0 when it takes none */
    public short getMaxDurability() {
        return maxDurability;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
