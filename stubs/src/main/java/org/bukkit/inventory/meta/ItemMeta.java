// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.ItemMeta.
package org.bukkit.inventory.meta;

/** An item's extra data. */
public interface ItemMeta {

    boolean hasDisplayName();

    /** @deprecated as on Paper, which prefers components */
    @Deprecated
    String getDisplayName();
}
