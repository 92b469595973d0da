// Stand-in for the Bukkit API enum org.bukkit.entity.EntityType: a few types with their keys.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Kinds of entity. */
public enum EntityType implements Keyed {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ARROW, ARMOR_STAND, ITEM, ITEM_FRAME, PAINTING, HORSE, PIG,
    COW, WOLF;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
