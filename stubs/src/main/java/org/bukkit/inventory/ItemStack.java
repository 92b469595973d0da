// Stand-in for the Bukkit API class org.bukkit.inventory.ItemStack: only the members MC-Sync and the host use.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of one material. The stand-in carries no enchantments and no metadata unless the host
 * sets metadata.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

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
        return durability;
    }

    @Deprecated
    public void setDurability(short durability) {
        this.durability = durability;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return new LinkedHashMap<>();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** @return the metadata, or null when the stack has none */
    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta;
        return true;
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
