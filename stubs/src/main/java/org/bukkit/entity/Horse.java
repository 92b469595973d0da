// Stand-in for the Bukkit API interface org.bukkit.entity.Horse.
package org.bukkit.entity;

import org.bukkit.inventory.HorseInventory;

/** A horse. */
public interface Horse extends Ageable {

    Color getColor();

    Style getStyle();

    HorseInventory getInventory();

    /** @deprecated as in the API */
    @Deprecated
    boolean isCarryingChest();

    /** A horse's coat colour. */
    enum Color {
        WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN
    }

    /** A horse's markings. */
    enum Style {
        NONE, WHITE, WHITEFIELD, WHITE_DOTS, BLACK_DOTS
    }
}
