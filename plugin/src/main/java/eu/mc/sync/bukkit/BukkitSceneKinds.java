/*
 * Builds a SceneEntity for one entity: position and rotation always, then details for its kind.
 * Item frames and paintings also get a facing. Frames add their item and rotation, paintings their
 * art key, dropped items their id and count, armour stands their size, arms and equipment, and
 * other living entities their equipment. Any other entity is probed for display data through
 * accessors resolved by name, and each accessor adds a field only when its call returns a value.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.scene.SceneEntity;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Rotation;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Painting;
import org.bukkit.inventory.ItemStack;

final class BukkitSceneKinds {

    private static final Method BLOCK =
        BukkitReflection.method("org.bukkit.entity.BlockDisplay", "getBlock");

    private static final Method AS_STRING =
        BukkitReflection.method("org.bukkit.block.data.BlockData", "getAsString");

    private static final Method ITEM_STACK =
        BukkitReflection.method("org.bukkit.entity.ItemDisplay", "getItemStack");

    private static final Method TEXT =
        BukkitReflection.method("org.bukkit.entity.TextDisplay", "getText");

    private static final Method TRANSFORMATION =
        BukkitReflection.method("org.bukkit.entity.Display", "getTransformation");

    private static final Method SCALE =
        BukkitReflection.method("org.bukkit.util.Transformation", "getScale");

    /**
     * Number of item-frame rotation steps in the output range.
     */
    private static final int ROTATIONS = 8;

    private BukkitSceneKinds() {}

    /**
     * The type string comes from the caller and is stored as given.
     */
    static SceneEntity describe(Entity entity, String type) {
        Location at = entity.getLocation();
        SceneEntity out = new SceneEntity(
            type, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        // The Hanging cast holds for both kinds; facing maps to null for any face other than the
        // six axis faces.
        if (entity instanceof ItemFrame || entity instanceof Painting) {
            out.facing(facing(((Hanging) entity).getFacing()));
        }
        if (entity instanceof ItemFrame) {
            ItemFrame frame = (ItemFrame) entity;
            out.item(BukkitSceneItems.id(frame.getItem()))
                .itemRotation(rotation(frame.getRotation()));
        } else if (entity instanceof Painting) {
            out.variant(variant(((Painting) entity).getArt()));
        } else if (entity instanceof Item) {
            ItemStack stack = ((Item) entity).getItemStack();
            // A missing stack is counted as one.
            out.item(BukkitSceneItems.id(stack)).count(stack == null ? 1 : stack.getAmount());
        } else if (entity instanceof ArmorStand) {
            ArmorStand stand = (ArmorStand) entity;
            out.armorStand(stand.isSmall(), stand.hasArms())
                .equipment(BukkitSceneItems.equipment(stand));
        } else if (entity instanceof LivingEntity) {
            out.equipment(BukkitSceneItems.equipment((LivingEntity) entity));
        } else {
            display(entity, out);
        }
        return out;
    }

    /**
     * Tries every display accessor in turn rather than testing the class, so an entity that
     * answers several of them gets several fields. Text has its colour codes stripped, and scale
     * is read from the x, y and z fields of the transformation's scale.
     */
    private static void display(Entity entity, SceneEntity out) {
        Object block = BukkitReflection.call(BLOCK, entity);
        if (block != null) {
            out.block((String) BukkitReflection.call(AS_STRING, block));
        }
        Object stack = BukkitReflection.call(ITEM_STACK, entity);
        if (stack instanceof ItemStack) {
            out.item(BukkitSceneItems.id((ItemStack) stack));
        }
        Object text = BukkitReflection.call(TEXT, entity);
        if (text instanceof String) {
            out.text(ChatColor.stripColor((String) text));
        }
        Object scale = BukkitReflection.call(SCALE, BukkitReflection.call(TRANSFORMATION, entity));
        if (scale != null) {
            out.scale(
                BukkitReflection.floatField(scale, "x"),
                BukkitReflection.floatField(scale, "y"),
                BukkitReflection.floatField(scale, "z"));
        }
    }

    /**
     * Diagonal and other faces map to null, so only the six axis directions are sent.
     */
    private static String facing(BlockFace face) {
        switch (face) {
            case NORTH:
            case SOUTH:
            case EAST:
            case WEST:
            case UP:
            case DOWN:
                return face.name().toLowerCase(Locale.ROOT);
            default:
                return null;
        }
    }

    // Item frame rotations are sent in eighths of a turn; a Rotation enum with
    // fewer values is scaled up to that range.
    private static int rotation(Rotation rotation) {
        // With eight Rotation values the ordinal is used as is; with four, ordinal 3 becomes 3 × 2
        // = 6 eighths.
        int steps = Rotation.values().length;
        return steps >= ROTATIONS ? rotation.ordinal() : rotation.ordinal() * (ROTATIONS / steps);
    }

    /**
     * Prefers the art's key; otherwise it lowercases the art's string form, so a value printing as
     * KEBAB becomes minecraft:kebab.
     */
    private static String variant(Object art) {
        String key = BukkitReflection.key(art);
        return key != null ? key : "minecraft:" + String.valueOf(art).toLowerCase(Locale.ROOT);
    }

}
