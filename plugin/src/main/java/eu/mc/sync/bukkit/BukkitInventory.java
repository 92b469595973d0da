/*
 * Builds a PlayerInventory snapshot of a player's slots, ender chest, health, food and level. Each
 * slot is converted through item(), which depends on namespaced material keys; available() reports
 * whether that lookup resolved. The optional methods for the dye check, the default leather colour
 * and item JSON are resolved once, and each falls back to null or a constant when the server lacks
 * them. The default leather colour is read lazily and cached in a volatile field.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.inventory.InventoryItem;
import eu.mc.sync.logic.services.inventory.PlayerInventory;

import org.bukkit.Material;

/**
 * Reads a player's inventory, ender chest and health through the Bukkit API.
 */
final class BukkitInventory {

  private BukkitInventory() {
  }

  private static final java.lang.reflect.Method MATERIAL_KEY = lookup();
  private static final java.lang.reflect.Method SERIALIZE_JSON = serializeJson();
  /** Bukkit's dyed-versus-default check for leather; null where missing. */
  private static final java.lang.reflect.Method IS_DYED = isDyed();
  /** Fallback for the default leather color when the server will not say. */
  private static final int DEFAULT_LEATHER = 0xA06540;
  /** Main inventory, hotbar, armor and offhand. */
  private static final int PLAYER_SLOTS = 41;

  /** False when materials have no namespaced keys on this server. */
  static boolean available() {
    return MATERIAL_KEY != null;
  }

  /** The player's inventory, ender chest, health, food and level. */
  static PlayerInventory of(org.bukkit.entity.Player player,
      boolean includeStacks, boolean emitDyes) {
    org.bukkit.inventory.PlayerInventory bukkitInventory =
        player.getInventory();
    PlayerInventory.Builder builder = PlayerInventory
        .online(player.getName(), player.getUniqueId().toString())
        .selected(bukkitInventory.getHeldItemSlot())
        .health(player.getHealth())
        .food(player.getFoodLevel())
        .level(player.getLevel());

    // The loop stops at the smaller of the inventory size and PLAYER_SLOTS, so a smaller inventory
    // is never indexed past its end.
    int slots = Math.min(PLAYER_SLOTS, bukkitInventory.getSize());
    for (int slot = 0; slot < slots; slot++) {
      builder.slot(slot, item(bukkitInventory.getItem(slot),
          includeStacks, emitDyes));
    }

    org.bukkit.inventory.Inventory enderChest = player.getEnderChest();
    for (int index = 0; index < enderChest.getSize(); index++) {
      builder.ender(index, item(enderChest.getItem(index),
          includeStacks, emitDyes));
    }

    return builder.build();
  }

  /** The item with a namespaced material id, null when empty or unreadable. */
  static InventoryItem item(org.bukkit.inventory.ItemStack stack,
      boolean includeStacks, boolean emitDyes) {
    // Null stacks, air and non-positive amounts all become an empty slot.
    if (stack == null || stack.getType() == Material.AIR
        || stack.getAmount() <= 0) {
      return null;
    }

    // A material without a readable key also yields an empty slot rather than an item with no id.
    String id = key(stack.getType());
    if (id == null) {
      return null;
    }

    org.bukkit.inventory.meta.ItemMeta meta =
        stack.hasItemMeta() ? stack.getItemMeta() : null;

    /* An enchanted book carries its enchantments in the storage meta,
     * whatever the stack's own levels say. */
    boolean enchanted = !stack.getEnchantments().isEmpty()
        || meta instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta
            && ((org.bukkit.inventory.meta.EnchantmentStorageMeta) meta)
                .hasStoredEnchants();

    // Damage is reported only for materials with a positive maximum durability; for all others it
    // is 0.
    int maxDamage = stack.getType().getMaxDurability();
    // The dye is -1 when dyes are not requested or the meta is not leather armour.
    int dye = emitDyes && meta instanceof
        org.bukkit.inventory.meta.LeatherArmorMeta
            ? dye((org.bukkit.inventory.meta.LeatherArmorMeta) meta) : -1;

    return new InventoryItem(
        id,
        stack.getAmount(),
        maxDamage > 0 ? (int) stack.getDurability() : 0,
        maxDamage,
        enchanted,
        meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null,
        /* The full stack as JSON. */
        includeStacks ? stack(stack) : null,
        dye);
  }

  /** The dye when the piece carries one, -1 for the default color. */
  private static int dye(org.bukkit.inventory.meta.LeatherArmorMeta meta) {
    try {
      if (IS_DYED != null) {
        // Where isDyed exists, only dyed pieces report their RGB value.
        return Boolean.TRUE.equals(IS_DYED.invoke(meta))
            ? meta.getColor().asRGB() : -1;
      }

      /* Without isDyed, the server's default leather color counts as
       * undyed. */
      int rgb = meta.getColor().asRGB();
      return rgb == defaultLeather() ? -1 : rgb;
    } catch (ReflectiveOperationException | RuntimeException e) {
      return -1;
    } catch (LinkageError e) {
      return -1;
    }
  }

  /** The server's default leather color, cached once read. */
  private static volatile Integer defaultLeather;

  /**
   * Two threads racing the first call may each look the colour up; either result is then stored.
   */
  private static int defaultLeather() {
    Integer memo = defaultLeather;
    if (memo != null) {
      return memo;
    }

    memo = lookupDefaultLeather();
    defaultLeather = memo;
    return memo;
  }

  private static int lookupDefaultLeather() {
    try {
      Object factory = org.bukkit.Bukkit.getItemFactory();
      // When the factory's answer is not a Color, or the lookup fails, the DEFAULT_LEATHER
      // constant is used.
      Object color = BukkitReflection.publicMethod(factory.getClass(),
          "getDefaultLeatherColor").invoke(factory);
      if (!(color instanceof org.bukkit.Color)) {
        return DEFAULT_LEATHER;
      }
      return ((org.bukkit.Color) color).asRGB();
    } catch (ReflectiveOperationException | RuntimeException e) {
      return DEFAULT_LEATHER;
    } catch (LinkageError e) {
      return DEFAULT_LEATHER;
    }
  }

  private static java.lang.reflect.Method isDyed() {
    try {
      return org.bukkit.inventory.meta.LeatherArmorMeta.class
          .getMethod("isDyed");
    } catch (NoSuchMethodException e) {
      return null;
    } catch (RuntimeException e) {
      return null;
    } catch (LinkageError e) {
      return null;
    }
  }

  /**
   * A single item of the stack as the server's JSON, read reflectively;
   * null when the server will not say.
   */
  private static String stack(org.bukkit.inventory.ItemStack stack) {
    if (SERIALIZE_JSON == null) {
      return null;
    }
    try {
      // The clone with amount 1 keeps the player's own stack unchanged and makes the JSON describe
      // a single item.
      org.bukkit.inventory.ItemStack one = stack.clone();
      one.setAmount(1);
      Object json = SERIALIZE_JSON.invoke(org.bukkit.Bukkit.getUnsafe(), one);
      return json == null ? null : json.toString();
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    } catch (LinkageError e) {
      return null;
    }
  }

  private static java.lang.reflect.Method serializeJson() {
    try {
      // The method is looked up on the runtime class of the Unsafe instance, and that same
      // instance is the invoke target in stack().
      return BukkitReflection.publicMethod(org.bukkit.Bukkit.getUnsafe()
          .getClass(), "serializeItemAsJson",
          org.bukkit.inventory.ItemStack.class);
    } catch (NoSuchMethodException e) {
      return null;
    } catch (RuntimeException e) {
      return null;
    } catch (LinkageError e) {
      return null;
    }
  }

  /** The material's namespaced id, or null when it cannot be read. */
  private static String key(org.bukkit.Material material) {
    try {
      // Any reflective or runtime failure, including a null handle, becomes null.
      Object key = MATERIAL_KEY.invoke(material);
      return key == null ? null : key.toString();
    } catch (ReflectiveOperationException e) {
      return null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static java.lang.reflect.Method lookup() {
    try {
      // A server without Material.getKey leaves the handle null, so available() returns false.
      return org.bukkit.Material.class.getMethod("getKey");
    } catch (NoSuchMethodException e) {
      return null;
    }
  }
}
