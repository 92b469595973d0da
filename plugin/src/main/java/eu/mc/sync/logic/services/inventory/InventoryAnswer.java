/*
 * Builds the line-per-key text answer for one player's inventory, and finds offline players by
 * name. format writes "key=value" lines, with one "slot=" or "ender=" line per stack whose fields
 * are joined by ';'. Free text passes through clean or encode first, so it can never open a new
 * line or split a field. When a renderer is ready, each stack is also handed to ItemRenders, and
 * the key it returns is written as "r=" for a later icon request. notOnline turns a name into an
 * offline or unknown PlayerInventory using the server's user cache.
 */
package eu.mc.sync.logic.services.inventory;

import eu.mc.sync.logic.services.command.StatsFiles;
import eu.mc.sync.platform.FormatCodes;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public final class InventoryAnswer {
  static final String UNKNOWN = "error=unknown_player";

  private InventoryAnswer() {}

  public static String format(PlayerInventory inventory) {
    if (inventory == null || !inventory.isKnown()) return UNKNOWN;
    StringBuilder answer = new StringBuilder("player=").append(clean(inventory.getName()));
    // Offline players get only their name and "online=no"; nothing else is written for them.
    if (!inventory.isOnline()) return answer.append("\nonline=no").toString();
    if (inventory.getUuid() != null) answer.append("\nuuid=").append(inventory.getUuid());
    // Health uses Locale.ROOT with one decimal, so 19.5 writes "19.5" and 20 writes "20.0"
    // whatever the server's locale.
    answer.append("\nonline=yes")
        .append("\nselected=").append(inventory.getSelected())
        .append("\nhealth=").append(String.format(Locale.ROOT, "%.1f", inventory.getHealth()))
        .append("\nfood=").append(inventory.getFood())
        .append("\nlevel=").append(inventory.getLevel());
    // Slot and ender chest items share one line format and differ only in the key.
    items(answer, "slot", inventory.getSlots());
    items(answer, "ender", inventory.getEnder());
    return answer.toString();
  }

  public static PlayerInventory notOnline(File serverDirectory, String name) {
    String wanted = name == null ? "" : name.trim();
    if (wanted.isEmpty()) return PlayerInventory.unknown();
    // Matching ignores case but returns the cached spelling, so "steve" yields "Steve" when the
    // cache holds that name.
    for (String known : StatsFiles.names(new File(serverDirectory, "usercache.json")).values()) {
      if (known.equalsIgnoreCase(wanted)) return PlayerInventory.offline(known);
    }
    return PlayerInventory.unknown();
  }

  private static void items(StringBuilder answer, String key, Map<Integer, InventoryItem> items) {
    // Readiness is checked once per list, not once per item.
    boolean renders = ItemRenders.ready() != null;
    for (Map.Entry<Integer, InventoryItem> entry : items.entrySet()) {
      InventoryItem item = entry.getValue();
      answer.append('\n').append(key).append('=').append(entry.getKey()).append(';')
          .append(id(item.getId())).append(';').append(item.getCount());
      if (item.getMaxDamage() > 0) {
        // A negative damage is written as 0, e.g. "d=0/250".
        answer.append(";d=").append(Math.max(0, item.getDamage())).append('/').append(item.getMaxDamage());
      }
      if (item.isEnchanted()) answer.append(";e");
      String name = plain(item.getCustomName());
      if (!name.isEmpty()) answer.append(";n=").append(encode(name));
      if (item.getDye() >= 0) answer.append(";dye=").append(String.format(Locale.ROOT, "%06x", item.getDye()));
      // remember returns null for a stack too long to keep, and then no "r=" field is written.
      String render = renders && item.getStack() != null
          ? ItemRenders.remember(item.getStack())
          : null;
      if (render != null) answer.append(";r=").append(render);
    }
  }

  static String id(String id) {
    String trimmed = clean(id).toLowerCase(Locale.ROOT);
    // "Stone" becomes "minecraft:stone", while "mymod:gear" keeps its namespace.
    return trimmed.indexOf(':') < 0 ? "minecraft:" + trimmed : trimmed;
  }

  static String plain(String text) {
    return text == null ? "" : FormatCodes.strip(text).trim();
  }

  /** UTF-8 query encoding; '+' means a space in query strings. */
  static String encode(String text) {
    try {
      // A literal '+' is already escaped as %2B, so this replace only turns spaces into %20. Every
      // Java platform must support UTF-8, so the catch cannot fire.
      return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static String clean(String value) {
    // Line breaks become spaces and ';' is dropped, so a value can neither start a new key line
    // nor add a field.
    return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').replace(";", "").trim();
  }
}
