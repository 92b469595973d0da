// Stand-in for a server's player inventory (CraftInventoryPlayer), which is also what the player wears.
package standin.server;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Numbered slots as in a player's inventory: 0-8 the hotbar, 9-35 storage, 36-39 boots, leggings,
 * chestplate and helmet, 40 the off hand. An ender chest is the same with 27 slots.
 */
final class PlayerItems implements PlayerInventory, EntityEquipment {

    private final ItemStack[] slots;
    private int held;

    PlayerItems(int size) {
        this.slots = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return slots[held];
    }

    @Override
    public ItemStack getItemInOffHand() {
        return slots[40];
    }

    @Override
    public ItemStack getHelmet() {
        return slots[39];
    }

    @Override
    public ItemStack getChestplate() {
        return slots[38];
    }

    @Override
    public ItemStack getLeggings() {
        return slots[37];
    }

    @Override
    public ItemStack getBoots() {
        return slots[36];
    }
}
