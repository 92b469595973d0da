/*
 * Answers an icon request made of whitespace-separated words: a "size=" option, render keys that
 * ItemRenders remembered, and item identifiers whose textures come from ModItemModels. The
 * renderer draws each render key into one PNG. Each identifier is resolved into textures read
 * through a per-answer cache. Both kinds feed Lines, which numbers each distinct texture once,
 * keeps the output under a character budget, and reports anything it could not produce as
 * "missing=". The files are obtained only when the first identifier appears, and are closed at the
 * end if they are Closeable.
 */
package eu.mc.sync.logic.services.inventory;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The icon answer: the images for a list of render keys and item identifiers, with
 * textures deduplicated by source path.
 */
public final class ItemIconAnswer {
  /**
   * This caps the distinct words kept per request; words past the 64th distinct one are ignored.
   */
  static final int MAX_ITEMS = 64;

  /** A render key: "#", then 16 hex digits. */
  static final Pattern KEY =
      Pattern.compile("#[0-9a-f]{16}");

  /** The size used when the request names none. */
  static final int DEFAULT_SIZE = 48;
  static final int MIN_SIZE = 16;
  static final int MAX_SIZE = 256;

  /** The answer budget; icons that do not fit are reported as missing. */
  static final int MAX_ANSWER_CHARS = 1_500_000;

  /** The room that must remain before another icon is attempted. */
  static final int MIN_FREE_CHARS = 1024;

  private ItemIconAnswer() {}

  /** Answers from the given source with the installed renderer. */
  public static String format(String argument, Source source) {
    return format(argument, source, ItemRenders.ready());
  }

  /** Answers from the given files with the installed renderer. */
  public static String format(String argument, ModItemModels.Files files) {
    return format(argument, ready(files), ItemRenders.ready());
  }

  /** Answers from the given files with the given renderer. */
  static String format(String argument,
      ModItemModels.Files files,
      ItemRenders.Renderer renderer) {
    return format(argument, ready(files), renderer);
  }

  /**
   * Wraps the files in a Source so every overload shares one path; the wrapped files are closed
   * after the answer like any others.
   */
  private static Source ready(final ModItemModels.Files files) {
    return new Source() {
      @Override public ModItemModels.Files files() {
        return files;
      }
    };
  }

  static String format(String argument, Source source,
      ItemRenders.Renderer renderer) {
    Set<String> ids = new LinkedHashSet<String>();
    int size = DEFAULT_SIZE;
    // Words are split on runs of whitespace. A later "size=" overrides an earlier one, and
    // repeated words collapse because the set keeps first-seen order.
    for (String word : argument == null
        ? new String[0]
        : argument.trim().split("\\s+")) {
      // Besides size=, only render keys and item identifiers count.
      if (word.startsWith("size=")) {
        size = size(word.substring("size=".length()));
      } else if (ids.size() < MAX_ITEMS && (KEY.matcher(word).matches()
          || ModItemModels.ID.matcher(word).matches())) {
        ids.add(word);
      }
    }
    Lines lines = new Lines();
    Cached cached = null;
    ModItemModels.Files files = null;
    boolean ingested = false;
    try {
      for (String id : ids) {
        if (id.startsWith("#")) {
          rendered(lines, id, renderer, size);
          continue;
        }
        // The source is asked for files at most once, and only when an identifier needs them, so a
        // request with only render keys never touches it.
        if (!ingested) {
          ingested = true;
          files = source == null ? null : source.files();
          cached = files == null ? null : new Cached(files);
        }
        if (cached != null) modded(lines, id, cached);
      }
    } finally {
      // This closes the files the source gave, not the Cached wrapper, and it runs even when the
      // loop threw.
      if (files instanceof Closeable) {
        try {
          ((Closeable) files).close();
        } catch (IOException ignored) {
          // A failed close does not spoil the answer.
        }
      }
    }
    return lines.toString();
  }

  private static void rendered(Lines lines, String key,
      ItemRenders.Renderer renderer, int size) {
    // The key's '#' is dropped for the lookup. An absent renderer, a spent budget, or a key
    // already evicted from ItemRenders all end as "missing=".
    String stack = renderer == null || lines.full() ? null
        : ItemRenders.stack(key.substring(1));
    byte[] png = null;
    if (stack != null) {
      try {
        png = renderer.png(stack, size);
      } catch (RuntimeException ignored) {
        // A failed render is answered as missing.
      }
    }
    if (png == null) {
      lines.missing(key);
    } else {
      lines.add(key, "png", Collections.singletonList(new Texture(key, png)));
    }
  }

  private static void modded(Lines lines, String id,
      ModItemModels.Files files) {
    ModItemModels.Icon icon = files == null || lines.full() ? null
        : ModItemModels.resolve(id, files);
    if (icon == null) {
      lines.missing(id);
      return;
    }
    List<Texture> parts = new ArrayList<Texture>();
    for (String source : icon.textures()) {
      // A texture already numbered earlier in this answer is not read again. Its null png does no
      // harm, because add reuses the number and never encodes it.
      byte[] png = lines.known(source) ? null : files.read(source);
      // A single unreadable texture makes the whole icon missing.
      if (png == null && !lines.known(source)) {
        lines.missing(id);
        return;
      }
      parts.add(new Texture(source, png));
    }
    lines.add(id, icon.kind().key(), parts);
  }

  /**
   * The texture lines always precede the icon lines, so a client reading line by line
   * resolves each icon against textures it has already seen; a texture used by several
   * icons ships once and is referenced by its number from then on.
   */
  private static final class Lines {
    private final StringBuilder textures = new StringBuilder();
    private final StringBuilder icons = new StringBuilder();
    private final Map<String, Integer> numbers = new HashMap<String, Integer>();

    boolean known(String source) {
      return numbers.containsKey(source);
    }

    boolean full() {
      // No new icon is attempted once fewer than 1024 characters remain, e.g. at 1,499,100 used;
      // add still checks the exact size.
      return textures.length() + icons.length() + MIN_FREE_CHARS > MAX_ANSWER_CHARS;
    }

    void missing(String id) {
      icons.append("missing=").append(id).append('\n');
    }

    void add(String id, String kind, List<Texture> parts) {
      StringBuilder added = new StringBuilder();
      StringBuilder line = new StringBuilder("icon=").append(id).append(';').append(kind);
      // Fresh numbers are committed only once the whole icon fits.
      Map<String, Integer> fresh = new HashMap<String, Integer>();
      for (Texture part : parts) {
        Integer number = numbers.get(part.source);
        if (number == null) number = fresh.get(part.source);
        if (number == null) {
          // Numbers continue from those already committed. With three textures shipped, an icon
          // needing one known texture and two new ones writes "icon=<id>;<kind>;1;3;4".
          number = numbers.size() + fresh.size();
          fresh.put(part.source, number);
          added.append("texture=").append(number).append(';')
              .append(Base64.getEncoder().encodeToString(part.png)).append('\n');
        }
        line.append(';').append(number);
      }
      // When the icon does not fit, fresh is discarded, so the texture numbers stay free of gaps.
      if (textures.length() + added.length() + icons.length() + line.length()
          <= MAX_ANSWER_CHARS) {
        textures.append(added);
        numbers.putAll(fresh);
        icons.append(line).append('\n');
      } else {
        // Over budget: this icon is reported as missing instead.
        missing(id);
      }
    }

    @Override
    public String toString() {
      String answer = textures.toString() + icons;
      // The final newline is removed; a request with no usable words yields an empty answer.
      return answer.endsWith("\n") ? answer.substring(0, answer.length() - 1) : answer;
    }
  }

  /** One resolved image, keyed by its source path. */
  private static final class Texture {
    final String source;
    final byte[] png;

    Texture(String source, byte[] png) {
      this.source = source;
      this.png = png;
    }
  }

  /** Remembers every path read, absent ones included, for the length of one answer. */
  private static final class Cached implements ModItemModels.Files {
    private final ModItemModels.Files files;
    private final Map<String, byte[]> read = new HashMap<String, byte[]>();

    Cached(ModItemModels.Files files) {
      this.files = files;
    }

    @Override
    public byte[] read(String path) {
      // The test is containsKey rather than a null check, so absent paths, stored as null, are
      // also read only once.
      if (read.containsKey(path)) return read.get(path);
      byte[] bytes = files.read(path);
      read.put(path, bytes);
      return bytes;
    }

    @Override
    public boolean exists(String path) {
      // A path not yet read is passed to the underlying files without being recorded.
      return read.containsKey(path) ? read.get(path) != null : files.exists(path);
    }
  }

  /** The requested size, clamped to MIN_SIZE..MAX_SIZE; malformed gives the default. */
  static int size(String value) {
    try {
      // "8" gives 16, "999" gives 256, and "abc" gives 48.
      return Math.max(MIN_SIZE, Math.min(MAX_SIZE, Integer.parseInt(value.trim())));
    } catch (NumberFormatException malformed) {
      return DEFAULT_SIZE;
    }
  }

  public interface Source {
    ModItemModels.Files files();
  }
}
