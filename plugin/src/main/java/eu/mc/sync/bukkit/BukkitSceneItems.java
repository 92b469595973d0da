/*
 * Turns Bukkit item stacks and entity equipment into SceneItem and SceneEquipment values. Methods
 * found only in some API versions, such as the hand getters, Material keys and armour trims, are
 * resolved once by name through BukkitReflection and called through it. equipment converts each
 * slot with item, and item relies on id, which gives null for empty stacks.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.scene.SceneEquipment;
import eu.mc.sync.logic.services.scene.SceneItem;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

final class BukkitSceneItems {

    private static final String EQUIPMENT = "org.bukkit.inventory.EntityEquipment";

    private static final String TRIM = "org.bukkit.inventory.meta.trim.ArmorTrim";

    private static final Method MATERIAL_KEY =
        BukkitReflection.method("org.bukkit.Material", "getKey");

    private static final Method MAIN_HAND =
        BukkitReflection.method(EQUIPMENT, "getItemInMainHand");

    private static final Method OFF_HAND =
        BukkitReflection.method(EQUIPMENT, "getItemInOffHand");

    private static final Method IN_HAND =
        BukkitReflection.method(EQUIPMENT, "getItemInHand");

    private static final Method GET_TRIM =
        BukkitReflection.method("org.bukkit.inventory.meta.ArmorMeta", "getTrim");

    private static final Method TRIM_PATTERN =
        BukkitReflection.method(TRIM, "getPattern");

    private static final Method TRIM_MATERIAL =
        BukkitReflection.method(TRIM, "getMaterial");

    private BukkitSceneItems() {}

    /**
     * An entity without equipment gives an empty SceneEquipment; otherwise all six slots are put,
     * with an empty slot as a null item.
     */
    static SceneEquipment equipment(LivingEntity entity) {
        EntityEquipment equipment = entity.getEquipment();
        SceneEquipment out = new SceneEquipment();
        if (equipment == null) {
            return out;
        }
        out.put("helmet", item(equipment.getHelmet()))
            .put("chestplate", item(equipment.getChestplate()))
            .put("leggings", item(equipment.getLeggings()))
            .put("boots", item(equipment.getBoots()));
        // Prefers getItemInMainHand and falls back to getItemInHand when the former is not found.
        Method main = MAIN_HAND != null ? MAIN_HAND : IN_HAND;
        out.put("mainhand", item((ItemStack) BukkitReflection.call(main, equipment)));
        out.put("offhand", item((ItemStack) BukkitReflection.call(OFF_HAND, equipment)));
        return out;
    }

    /**
     * Leather armour adds its RGB colour, and trimmed armour adds the pattern and material keys
     * read through BukkitReflection.key.
     */
    static SceneItem item(ItemStack stack) {
        String id = id(stack);
        if (id == null) {
            return null;
        }
        SceneItem item = new SceneItem(id);
        ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
        if (meta instanceof LeatherArmorMeta) {
            item.color(((LeatherArmorMeta) meta).getColor().asRGB());
        }
        Object trim = meta == null ? null : BukkitReflection.call(GET_TRIM, meta);
        if (trim != null) {
            item.trim(
                BukkitReflection.key(BukkitReflection.call(TRIM_PATTERN, trim)),
                BukkitReflection.key(BukkitReflection.call(TRIM_MATERIAL, trim)));
        }
        return item;
    }

    /**
     * Returns null for a missing stack, for air, or for a zero or negative amount. Without
     * Material.getKey the id is built from the enum name, so DIAMOND_SWORD becomes
     * minecraft:diamond_sword.
     */
    static String id(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) {
            return null;
        }
        if (MATERIAL_KEY == null) {
            return "minecraft:" + stack.getType().name().toLowerCase(Locale.ROOT);
        }
        Object key = BukkitReflection.call(MATERIAL_KEY, stack.getType());
        return key == null ? null : key.toString();
    }

}
