// Stand-in for the Bukkit API interface org.bukkit.advancement.Advancement.
package org.bukkit.advancement;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An advancement a player can complete. */
public interface Advancement extends Keyed {

    @Override
    NamespacedKey getKey();

    /** @return how the advancement shows in game, or null for one without display (recipes) */
    AdvancementDisplay getDisplay();
}
