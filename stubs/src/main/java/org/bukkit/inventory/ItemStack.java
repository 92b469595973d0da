// Stand-in for the Bukkit API class org.bukkit.inventory.ItemStack: only the members MC-Sync and the host use.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of one material. The stand-in's stacks carry no wear, no enchantments and no metadata.
 */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** @deprecated as in the API: the damage is kept in the item's metadata */
    @Deprecated
    public short getDurability() {
        return 0;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return new LinkedHashMap<>();
    }

    public boolean hasItemMeta() {
        return false;
    }

    /** @return the metadata, or null when the stack has none */
    public ItemMeta getItemMeta() {
        return null;
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }
}
