/*
 * Holds an immutable snapshot of a player's status and two slot-numbered item maps. unknown and
 * offline make empty snapshots with zero stats, while online returns a Builder whose build marks
 * the player known and online. The Builder accumulates values and filters items, and the
 * constructor copies both maps, so later Builder changes never reach a built snapshot.
 */
package eu.mc.sync.logic.services.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** A snapshot of a player's inventory and status. */
public final class PlayerInventory {

  private final String name;
  private final String uuid;
  private final boolean known;
  private final boolean online;
  private final int selected;
  private final double health;
  private final int food;
  private final int level;
  private final Map<Integer, InventoryItem> slots;
  private final Map<Integer, InventoryItem> ender;

  /**
   * known and online come from the factory methods, not the builder, so a Builder can only produce
   * known, online snapshots.
   */
  private PlayerInventory(Builder builder, boolean known, boolean online) {
    this.name = builder.name;
    this.uuid = builder.uuid;
    this.known = known;
    this.online = online;
    this.selected = builder.selected;
    this.health = builder.health;
    this.food = builder.food;
    this.level = builder.level;
    // Copying into a TreeMap detaches the snapshot from the builder and makes both maps iterate in
    // ascending slot order.
    this.slots = Collections.unmodifiableMap(new TreeMap<Integer, InventoryItem>(builder.slots));
    this.ender = Collections.unmodifiableMap(new TreeMap<Integer, InventoryItem>(builder.ender));
  }

  /** An empty inventory for a player that is not known. */
  public static PlayerInventory unknown() {
    // Name and uuid are null and every stat is zero.
    return new PlayerInventory(new Builder(null, null), false, false);
  }

  /** An empty inventory for a known player who is not online. */
  public static PlayerInventory offline(String name) {
    // Uuid is null; stats are zero and both maps empty.
    return new PlayerInventory(new Builder(name, null), true, false);
  }

  public static Builder online(String name, String uuid) {
    return new Builder(name, uuid);
  }

  public boolean isKnown() {
    return known;
  }

  public boolean isOnline() {
    return online;
  }

  public String getName() {
    return name;
  }

  public String getUuid() {
    return uuid;
  }

  /**
   * Not range-checked; 0 when never set.
   */
  public int getSelected() {
    return selected;
  }

  public double getHealth() {
    return health;
  }

  public int getFood() {
    return food;
  }

  public int getLevel() {
    return level;
  }

  /**
   * Absent keys are empty slots; any int may appear as a key, as slot numbers are not checked.
   */
  public Map<Integer, InventoryItem> getSlots() {
    return slots;
  }

  public Map<Integer, InventoryItem> getEnder() {
    return ender;
  }

  /** A fluent builder for an online player's inventory. */
  public static final class Builder {
    private final String name;
    private final String uuid;
    private int selected;
    private double health;
    private int food;
    private int level;
    private final Map<Integer, InventoryItem> slots = new TreeMap<Integer, InventoryItem>();
    private final Map<Integer, InventoryItem> ender = new TreeMap<Integer, InventoryItem>();

    private Builder(String name, String uuid) {
      this.name = name;
      this.uuid = uuid;
    }

    public Builder selected(int slot) {
      this.selected = slot;
      return this;
    }

    public Builder health(double health) {
      this.health = health;
      return this;
    }

    public Builder food(int food) {
      this.food = food;
      return this;
    }

    public Builder level(int level) {
      this.level = level;
      return this;
    }

    public Builder slot(int slot, InventoryItem item) {
      put(slots, slot, item);
      return this;
    }

    public Builder ender(int slot, InventoryItem item) {
      put(ender, slot, item);
      return this;
    }

    public PlayerInventory build() {
      // The builder stays usable after build; each call yields an independent copy.
      return new PlayerInventory(this, true, true);
    }

    private static void put(Map<Integer, InventoryItem> into, int slot, InventoryItem item) {
      // Missing, empty or id-less items never enter the map.
      if (item == null || item.getCount() <= 0 || item.getId() == null) {
        return;
      }
      // A later call for the same slot replaces the earlier item, while a rejected item leaves an
      // already filled slot as it was.
      into.put(slot, item);
    }
  }
}
