/*
 * Builds a SceneVehicle from a live vehicle entity, reading each trait through getters found by
 * reflection, so a server without a given type or method leaves that trait unset. describe is the
 * only entry point. It first settles the entity type, remapping a horse by its variant. It then
 * fills in variant, markings, saddle, chest and worn items in turn. Each helper tries a reflective
 * getter first, then falls back to an equipment slot or a direct Bukkit call. All lookups are
 * static and resolved once, when the class loads.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.scene.SceneVehicle;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** Describes a vehicle entity as a scene vehicle: its type, variant, saddle, chest and worn items. */
final class BukkitVehicles {

    private BukkitVehicles() {}

    // Live-class lookups (see BukkitReflection): each is absent on versions where that type or
    // getter does not exist, and its absence simply leaves that trait off.
    private static final java.lang.reflect.Method HORSE_VARIANT = BukkitReflection.method(
        "org.bukkit.entity.Horse", "getVariant");
    private static final java.lang.reflect.Method LLAMA_COLOR = BukkitReflection.method(
        "org.bukkit.entity.Llama", "getColor");
    private static final java.lang.reflect.Method SHIVERING = BukkitReflection.method(
        "org.bukkit.entity.Strider", "isShivering");
    private static final java.lang.reflect.Method STEERABLE_SADDLE =
        BukkitReflection.method("org.bukkit.entity.Steerable", "hasSaddle");
    private static final java.lang.reflect.Method PIG_VARIANT = BukkitReflection.method(
        "org.bukkit.entity.Pig", "getVariant");
    private static final java.lang.reflect.Method BOAT_TYPE = BukkitReflection.method(
        "org.bukkit.entity.Boat", "getBoatType");
    private static final java.lang.reflect.Method WOOD_TYPE = BukkitReflection.method(
        "org.bukkit.entity.Boat", "getWoodType");
    private static final java.lang.reflect.Method HORSE_INVENTORY = BukkitReflection.method(
        "org.bukkit.entity.AbstractHorse", "getInventory");
    private static final java.lang.reflect.Method INVENTORY_SADDLE = BukkitReflection.method(
        "org.bukkit.inventory.AbstractHorseInventory", "getSaddle");
    private static final java.lang.reflect.Method CHESTED = BukkitReflection.method(
        "org.bukkit.entity.ChestedHorse", "isCarryingChest");
    private static final java.lang.reflect.Method HORSE_ARMOR = BukkitReflection.method(
        "org.bukkit.inventory.HorseInventory", "getArmor");
    /** What a llama wears in its decor slot; {@code LLAMA_COLOR} above is its colour, which is not this. */
    private static final java.lang.reflect.Method LLAMA_DECOR = BukkitReflection.method(
        "org.bukkit.inventory.LlamaInventory", "getDecor");
    /** Entity equipment, read by slot where the item is not held in an inventory. */
    private static final java.lang.reflect.Method EQUIPMENT = BukkitReflection.method(
        "org.bukkit.entity.LivingEntity", "getEquipment");
    /**
     * This is resolved by slotGetter because its parameter type is the EquipmentSlot class, which
     * may itself be absent.
     */
    private static final java.lang.reflect.Method EQUIPMENT_ITEM = slotGetter();
    /** Equipment slot constants; null where the slot enum does not have them. */
    private static final Object BODY = slot("BODY");
    /**
     * describe uses SADDLE_SLOT only when no saddle getter answered. worn tries BODY before
     * reading any inventory.
     */
    private static final Object SADDLE_SLOT = slot("SADDLE");

    /** EntityEquipment.getItem(EquipmentSlot), or null where it does not exist. */
    private static java.lang.reflect.Method slotGetter() {
        // Without the EquipmentSlot enum there is no parameter type to look the getter up with, so
        // null is returned before EntityEquipment is loaded.
        java.lang.Class<?> slot = BukkitReflection.type("org.bukkit.inventory.EquipmentSlot");
        try {
            return slot == null ? null
                : Class.forName("org.bukkit.inventory.EntityEquipment").getMethod("getItem", slot);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) { return null; }
    }

    /**
     * Scans the enum constants for an exact name match, so a missing constant gives null instead
     * of the exception Enum.valueOf would throw.
     */
    private static Object slot(String name) {
        java.lang.Class<?> slot = BukkitReflection.type("org.bukkit.inventory.EquipmentSlot");
        if (slot == null) return null;
        for (Object constant : slot.getEnumConstants()) if (name.equals(((Enum<?>) constant).name())) return constant;
        return null;
    }

    /** A vehicle's type, position and traits. */
    static SceneVehicle describe(Entity vehicle) {
        String type = BukkitFigures.type(vehicle);
        // Older servers name the horse kind through the horse's variant.
        if ("minecraft:horse".equals(type) && HORSE_VARIANT != null && vehicle instanceof org.bukkit.entity.Horse) {
            // For example, a variant whose lowercased name is donkey turns the type into
            // minecraft:donkey, while an unrecognised variant keeps minecraft:horse.
            type = legacyHorse(BukkitReflection.call(HORSE_VARIANT, vehicle), type);
        }
        Location at = vehicle.getLocation();
        // The boat wood is passed together with the type and is null for any entity that neither
        // boat getter answers for.
        SceneVehicle out = new SceneVehicle(SceneVehicle.type(type, wood(vehicle)),
            at.getX(), at.getY(), at.getZ(), at.getYaw());
        // Only a plain horse gets colour and markings: if the legacy remap above changed the type
        // to donkey or mule, this check fails.
        if (vehicle instanceof org.bukkit.entity.Horse && "minecraft:horse".equals(type)) {
            org.bukkit.entity.Horse horse = (org.bukkit.entity.Horse) vehicle;
            // name lowercases the enum text, so a colour CHESTNUT becomes chestnut.
            out.variant(name(horse.getColor())).markings(name(horse.getStyle()));
        }
        Object llama = BukkitReflection.call(LLAMA_COLOR, vehicle);
        if (llama != null) out.variant(name(llama));
        Object pig = BukkitReflection.call(PIG_VARIANT, vehicle);
        if (pig != null) {
            // A pig variant arrives as a namespaced key and only the part after the colon is kept,
            // so minecraft:warm gives warm. A key without a colon is kept whole, because indexOf
            // gives -1 and the substring starts at 0.
            String key = BukkitReflection.key(pig);
            out.variant(key == null ? null : key.substring(key.indexOf(':') + 1));
        }
        // A strider's shivering is reported as a cold or warm variant.
        Object shivering = BukkitReflection.call(SHIVERING, vehicle);
        if (shivering != null) out.variant(Boolean.TRUE.equals(shivering) ? "cold" : "warm");
        Boolean saddle = saddle(vehicle);
        // Where no getter answers, a filled saddle slot counts as saddled.
        if (saddle == null && SADDLE_SLOT != null) {
            // An empty slot gives null, not false, so the saddle stays unreported rather than
            // being marked absent.
            saddle = equipped(vehicle, SADDLE_SLOT) != null ? Boolean.TRUE : null;
        }
        if (saddle != null) out.saddle(saddle);
        Boolean chest = chest(vehicle, type);
        if (chest != null) out.chest(chest);
        // Each worn stack is passed with its durability as damage. Null entries from empty or
        // missing slots are passed on as they are, with damage 0.
        for (ItemStack worn : worn(vehicle)) out.wears(BukkitSceneItems.id(worn), damage(worn));
        return out;
    }

    /** Whether the entity carries a chest, by either model. Null when the question does not apply. */
    private static Boolean chest(Entity vehicle, String type) {
        // The ChestedHorse getter answers first. A null or non-Boolean result, as for an entity
        // that is not chested, falls through.
        Object chested = BukkitReflection.call(CHESTED, vehicle);
        if (chested instanceof Boolean) return (Boolean) chested;
        // The Horse method is used only when that interface does not exist at all, and only for
        // donkeys and mules, so other horses report no chest rather than false.
        if (CHESTED == null && vehicle instanceof org.bukkit.entity.Horse
            && ("minecraft:donkey".equals(type) || "minecraft:mule".equals(type)))
            return ((org.bukkit.entity.Horse) vehicle).isCarryingChest();
        return null;
    }

    private static ItemStack[] worn(Entity vehicle) {
        // A filled body slot is returned alone and the inventory is not read.
        ItemStack tack = BODY == null ? null : equipped(vehicle, BODY);
        if (tack != null) return new ItemStack[] { tack };
        // The inventory getter is used by reflection when it exists, otherwise only a Horse is
        // read directly.
        Object inventory = HORSE_INVENTORY != null
            ? BukkitReflection.call(HORSE_INVENTORY, vehicle)
            : vehicle instanceof org.bukkit.entity.Horse ? ((org.bukkit.entity.Horse) vehicle).getInventory() : null;
        // Entities with no horse inventory end here with no worn items.
        if (inventory == null) return new ItemStack[0];
        // A llama wears its decor in a slot a horse's inventory does not have, so both are asked.
        return new ItemStack[] { stack(BukkitReflection.call(HORSE_ARMOR, inventory)),
            stack(BukkitReflection.call(LLAMA_DECOR, inventory)) };
    }

    /**
     * Reads one equipment slot. A missing getter, a failing reflective call or an AIR stack all
     * give null.
     */
    private static ItemStack equipped(Entity vehicle, Object slot) {
        Object equipment = BukkitReflection.call(EQUIPMENT, vehicle);
        if (equipment != null && EQUIPMENT_ITEM != null) {
            try { return stack(EQUIPMENT_ITEM.invoke(equipment, slot)); }
            catch (ReflectiveOperationException | RuntimeException e) { return null; }
        }
        return null;
    }

    /**
     * Only a non-air ItemStack survives; anything else, including null, becomes null.
     */
    private static ItemStack stack(Object item) { return present(item) ? (ItemStack) item : null; }

    /**
     * Null stacks, as from empty worn slots, report damage 0.
     */
    private static int damage(ItemStack stack) {
        return stack == null ? 0 : (int) stack.getDurability();
    }

    /** The entity type a legacy horse variant names, or {@code fallback} when it names none. */
    private static String legacyHorse(Object variant, String fallback) {
        if (variant == null) return fallback;
        String name = name(variant);
        // undead_horse is the one legacy name that differs from its entity type, mapping to
        // zombie_horse. The other three names only gain the namespace.
        if ("undead_horse".equals(name)) return "minecraft:zombie_horse";
        if ("donkey".equals(name) || "mule".equals(name) || "skeleton_horse".equals(name))
            return "minecraft:" + name;
        return fallback;
    }

    /** A boat's wood, by whichever getter this version has. */
    private static String wood(Entity vehicle) {
        // The boat-type getter is tried first, and the wood-type getter only when it gives
        // nothing. For a non-boat both give null, and so does the result.
        Object type = BukkitReflection.call(BOAT_TYPE, vehicle);
        if (type == null) type = BukkitReflection.call(WOOD_TYPE, vehicle);
        return type == null ? null : name(type);
    }

    /**
     * Returns the answer of the first source that applies, or null when none does, in which case
     * describe then tries the saddle slot.
     */
    private static Boolean saddle(Entity vehicle) {
        // Without Steerable, a pig's saddle is read directly.
        if (vehicle instanceof org.bukkit.entity.Pig
            && STEERABLE_SADDLE == null) return ((org.bukkit.entity.Pig) vehicle).hasSaddle();
        Object steerable = BukkitReflection.call(STEERABLE_SADDLE, vehicle);
        if (steerable instanceof Boolean) return (Boolean) steerable;
        // When the inventory getter exists its answer is final: an entity without a horse
        // inventory gets null and the Horse fallback below is never reached.
        if (HORSE_INVENTORY != null) {
            Object inventory = BukkitReflection.call(HORSE_INVENTORY, vehicle);
            return inventory == null ? null : present(
                BukkitReflection.call(INVENTORY_SADDLE, inventory));
        }
        // The Horse inventory is read directly only where the reflective inventory getter is
        // missing.
        if (vehicle instanceof org.bukkit.entity.Horse)
            return present(((org.bukkit.entity.Horse) vehicle).getInventory().getSaddle());
        return null;
    }

    private static boolean present(Object item) {
        // An AIR stack stands for an empty slot, so it counts as absent.
        return item instanceof ItemStack && ((ItemStack) item).getType() != Material.AIR;
    }

    private static String name(Object value) {
        // Lowercases with the root locale so names map the same under any default locale, for
        // example SKELETON_HORSE becomes skeleton_horse.
        return value == null ? null : String.valueOf(value).toLowerCase(java.util.Locale.ROOT);
    }

}
