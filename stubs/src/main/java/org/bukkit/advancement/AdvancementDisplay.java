// Stand-in for the Bukkit API interface org.bukkit.advancement.AdvancementDisplay.
package org.bukkit.advancement;

import org.bukkit.inventory.ItemStack;

/** The visible part of an advancement. */
public interface AdvancementDisplay {

    String getTitle();

    String getDescription();

    ItemStack getIcon();

    boolean shouldAnnounceChat();

    AdvancementDisplayType getType();
}
