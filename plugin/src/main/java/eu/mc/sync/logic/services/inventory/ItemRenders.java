/*
 * Keeps a bounded, least-recently-used map from 16-hex-digit keys to trimmed item stack text, plus
 * the one installed Renderer. InventoryAnswer calls remember while writing an inventory and sends
 * out the returned key. ItemIconAnswer later calls stack with that key and passes the text to the
 * renderer's png. Keys come from a hash of the trimmed text, so identical stacks share one entry.
 * The map is guarded by its own lock, and the renderer field is volatile because install,
 * uninstall and ready may run on different threads.
 */
package eu.mc.sync.logic.services.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Item stacks remembered under short keys, so that a later icon request can have the
 * installed renderer draw a stack by its key.
 */
public final class ItemRenders {
  /** The most stacks kept; the least recently used go first. */
  static final int MAX_REMEMBERED = 2000;

  /** The longest stack text kept after trimming. */
  static final int MAX_STACK_CHARS = 16 * 1024;

  /** The longest raw stack text that is parsed at all. */
  static final int MAX_RAW_CHARS = 1024 * 1024;

  /** Components the renderer does not need, dropped before a stack is remembered. */
  static final Set<String> DROPPED = new HashSet<String>(
      Arrays.asList("container", "bundle_contents",
          "written_book_content", "writable_book_content", "lore", "attribute_modifiers",
          "custom_data", "can_place_on", "can_break", "recipes", "block_entity_data"));

  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private static volatile Renderer renderer;

  /** Access-ordered, so the least recently used stack is dropped past the cap. */
  private static final Map<String, String> STACKS =
      new LinkedHashMap<String, String>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
          // This runs after each put, so the 2001st distinct stack evicts the one used least
          // recently.
          return size() > MAX_REMEMBERED;
        }
      };

  private ItemRenders() {}

  public static synchronized void install(Renderer installed) {
    renderer = installed;
  }

  /** Identity-guarded: a late uninstall must not remove its successor. */
  public static synchronized void uninstall(Renderer installed) {
    if (renderer == installed) renderer = null;
  }

  /** The installed renderer while it reports ready, else null. */
  public static Renderer ready() {
    Renderer current = renderer;
    try {
      return current != null && current.ready() ? current : null;
    } catch (RuntimeException broken) {
      // A renderer that fails its check counts as not ready.
      return null;
    }
  }

  /**
   * Keeps the trimmed stack and returns its key; null when the stack is missing or
   * too long.
   */
  public static String remember(String stack) {
    String trimmed = trim(stack);
    if (trimmed == null) return null;
    // The key hashes the trimmed text, so the same stack always maps to the same key, and a
    // repeated put only refreshes its place in the order.
    String key = key(trimmed);
    synchronized (STACKS) {
      STACKS.put(key, trimmed);
    }
    return key;
  }

  /**
   * The stack without the dropped components; null when it is missing or still too
   * long afterwards.
   */
  static String trim(String stack) {
    // The raw cap keeps very large text from being parsed at all.
    if (stack == null || stack.length() > MAX_RAW_CHARS) return null;
    String result = stack;
    try {
      JsonElement parsed =
          new JsonParser().parse(stack);
      if (parsed != null && parsed.isJsonObject()) {
        JsonObject item = parsed.getAsJsonObject();
        JsonElement components = item.get("components");
        if (components != null && components.isJsonObject()) {
          JsonObject object = components.getAsJsonObject();
          List<String> drop = new ArrayList<String>();
          for (Map.Entry<String, JsonElement> entry
              : object.entrySet()) {
            String name = entry.getKey();
            // Both "minecraft:lore" and "lore" match the dropped set; components in other
            // namespaces never match.
            if (name.startsWith("minecraft:")) name = name.substring("minecraft:".length());
            if (DROPPED.contains(name)) drop.add(entry.getKey());
          }
          // Names are collected first and removed afterwards, because removing entries while
          // iterating the entry set would fail.
          for (String name : drop) object.remove(name);
        }
        // Gson re-serializes the object, so the text that is kept and hashed may be laid out
        // differently from the input.
        result = item.toString();
      }
    } catch (RuntimeException ignored) {
      // Text that is not JSON, or not a JSON object, is kept as given and is limited only by the
      // length cap.
      result = stack;
    }
    return result.length() > MAX_STACK_CHARS ? null : result;
  }

  /** The stack a key stands for; null when unknown or already dropped. */
  public static String stack(String key) {
    synchronized (STACKS) {
      return STACKS.get(key);
    }
  }

  /** The first 64 bits of the stack's SHA-1, as 16 hex digits. */
  static String key(String stack) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(stack.getBytes(UTF_8));
      StringBuilder key = new StringBuilder(16);
      for (int i = 0; i < 8; i++) {
        // Operator precedence makes this (hash[i] >> 4) & 0xF, which clears the sign extension:
        // the byte 0xA7 gives 0xA and 7, written as "a7". forDigit yields lowercase digits, which
        // matches ItemIconAnswer.KEY.
        key.append(Character.forDigit(hash[i] >> 4 & 0xF, 16))
            .append(Character.forDigit(hash[i] & 0xF, 16));
      }
      return key.toString();
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Forgets the renderer and every remembered stack at once.
   */
  static void reset() {
    renderer = null;
    synchronized (STACKS) {
      STACKS.clear();
    }
  }

  /** Draws item stacks as PNG images; readiness is checked apart from rendering. */
  public interface Renderer {
    boolean ready();

    byte[] png(String stack, int pixels);
  }
}
