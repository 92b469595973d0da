/*
 * Holds one item stack as an immutable value, in the form InventoryAnswer writes it; the short
 * constructor leaves out the stack text and the dye.
 */
package eu.mc.sync.logic.services.inventory;

/**
 * One item stack: its namespaced identifier, its count, damage and durability, whether
 * it is enchanted, its custom name, and optionally its stack text and dye tint.
 */
public final class InventoryItem {
  private final String id;
  private final int count;
  private final int damage;
  private final int maxDamage;
  private final boolean enchanted;
  private final String customName;
  private final String stack;
  private final int dye;

  public InventoryItem(String id, int count, int damage, int maxDamage,
      boolean enchanted, String customName) {
    // With no stack text, no render key is produced; -1 marks the item as undyed.
    this(id, count, damage, maxDamage, enchanted, customName, null, -1);
  }

  /**
   * A full stack. {@code stack} is the stack text the renderer reads, or null.
   *
   * @param dye the tint as 0xRRGGBB; -1 for none
   */
  public InventoryItem(String id, int count, int damage, int maxDamage,
      boolean enchanted, String customName, String stack, int dye) {
    this.stack = stack;
    // Any negative dye becomes -1; otherwise only the low 24 bits are kept, so 0x12FF8000 is
    // stored as 0xFF8000. A stored dye therefore always fits InventoryAnswer's six-digit "%06x".
    this.dye = dye < 0 ? -1 : dye & 0xFFFFFF;
    this.id = id;
    this.count = count;
    this.damage = damage;
    this.maxDamage = maxDamage;
    this.enchanted = enchanted;
    this.customName = customName;
  }

  public String getId() { return id; }
  public int getCount() { return count; }
  public int getDamage() { return damage; }
  public int getMaxDamage() { return maxDamage; }
  public boolean isEnchanted() { return enchanted; }
  public String getCustomName() { return customName; }

  public String getStack() { return stack; }

  /** 0xRRGGBB of the dyed tint; -1 when the item is not dyed. */
  public int getDye() { return dye; }
}
