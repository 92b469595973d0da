/*
 * Turns a namespaced item id into the png paths that draw its icon, using only the bytes a Files
 * reader returns. resolve reads the item's items definition, modelOf descends its selector tree to
 * one model id, and fromModel follows the parent chain, collecting texture variables and the first
 * elements array it meets. The walk ends at a built-in parent, a missing file or the link limit,
 * and then flat, block or byName pick the art. Every texture reference passes through texture,
 * which follows #variable links, rechecks the id and keeps only paths that exist.
 */
package eu.mc.sync.logic.services.inventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Resolves which texture files a modded item is drawn from.
 *
 * <p>It reads the items/models definitions and the models as plain data.
 */
public final class ModItemModels {

  /** Reads a game file by its asset path, or returns null when it is missing. */
  public interface Files {
    byte[] read(String path);

    /**
     * Costs a full read of the file; an implementation that can test presence more cheaply can
     * override it.
     */
    default boolean exists(String path) {
      return read(path) != null;
    }
  }

  /** What kind of art was found. */
  public enum Kind {
    FLAT("flat"),
    BLOCK("block");

    /**
     * Lower-case label returned by key(); nothing else in this class reads it.
     */
    private final String key;

    Kind(String key) {
      this.key = key;
    }

    public String key() {
      return key;
    }
  }

  /** The art found for one item. */
  public static final class Icon {
    private final Kind kind;
    private final java.util.List<String> textures;

    Icon(Kind kind, java.util.List<String> textures) {
      this.kind = kind;
      // The list is wrapped, not copied; every caller here passes a freshly built list and keeps
      // no other reference to it.
      this.textures = java.util.Collections.unmodifiableList(textures);
    }

    public Kind kind() {
      return kind;
    }

    /** The png texture file paths: layers for FLAT, top, left and right faces for BLOCK. */
    public java.util.List<String> textures() {
      return textures;
    }
  }

  /** A namespaced id. */
  static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_/.-]{1,128}");

  /** Limit on parent and #reference links followed. */
  private static final int MAX_PARENTS = 16;

  private static final java.nio.charset.Charset UTF_8 = java.nio.charset.Charset.forName("UTF-8");

  /**
   * Fraction of a full 16-unit cube, as computed by volume, below which the largest element counts
   * as thin; an element 16 by 16 by 1 has volume 1/16, about 0.06, and is drawn flat.
   */
  private static final double MIN_CUBE_VOLUME = 0.4;

  private ModItemModels() {}

  /** Resolve an item id to the file paths to read, or null when none exists. */
  public static Icon resolve(String id, Files files) {
    // Nulls, malformed ids, any ".." sequence and the minecraft: namespace are rejected before any
    // path is built, since the id is spliced straight into asset paths below.
    if (id == null || !ID.matcher(id).matches() || id.contains("..") || id.startsWith("minecraft:")) {
      return null;
    }
    // The pattern allows exactly one colon with text on both sides, so mymod:ruby_sword splits
    // into namespace mymod and path ruby_sword.
    int colon = id.indexOf(':');
    String namespace = id.substring(0, colon);
    String path = id.substring(colon + 1);

    String model = null;
    JsonObject definition = json(files, "assets/" + namespace + "/items/" + path + ".json");
    if (definition != null) {
      model = modelOf(definition.get("model"));
    }
    // With no definition file, or a tree that yields no model, the conventional item model is
    // used, e.g. mymod:item/ruby_sword.
    if (model == null) {
      model = namespace + ":item/" + path;
    }
    return fromModel(model, files);
  }

  /** Pick the model an items/models node draws, taking the first one found among its children. */
  static String modelOf(JsonElement element) {
    if (element == null || !element.isJsonObject()) {
      return null;
    }
    JsonObject object = element.getAsJsonObject();
    // Types may carry the minecraft: prefix; stripping it lets "minecraft:select" and "select"
    // match alike.
    String type = strip(string(object, "type"));
    if ("model".equals(type)) {
      return string(object, "model");
    }
    if ("special".equals(type)) {
      return string(object, "base");
    }
    // Children are queued in the order they are tried: on_false before on_true, and the fallback
    // before any case or entry, so the first branch that yields a model wins, depth first.
    java.util.List<JsonElement> next = new java.util.ArrayList<JsonElement>();
    if ("composite".equals(type)) {
      addAll(next, object.get("models"), null);
    } else if ("condition".equals(type)) {
      next.add(object.get("on_false"));
      next.add(object.get("on_true"));
    } else if ("select".equals(type)) {
      next.add(object.get("fallback"));
      addAll(next, object.get("cases"), "model");
    } else if ("range_dispatch".equals(type)) {
      next.add(object.get("fallback"));
      addAll(next, object.get("entries"), "model");
    }
    for (JsonElement candidate : next) {
      String model = modelOf(candidate);
      if (model != null) {
        return model;
      }
    }
    return null;
  }

  /**
   * With member null every array item is added; otherwise only object items contribute their
   * member, which may be absent and is then rejected by modelOf.
   */
  private static void addAll(java.util.List<JsonElement> target, JsonElement array, String member) {
    if (array == null || !array.isJsonArray()) {
      return;
    }
    for (JsonElement element : array.getAsJsonArray()) {
      if (member == null) {
        target.add(element);
      } else if (element.isJsonObject()) {
        target.add(element.getAsJsonObject().get(member));
      }
    }
  }

  private static Icon fromModel(String model, Files files) {
    Map<String, String> textures = new HashMap<String, String>();
    JsonArray elements = null;
    JsonObject json;
    String current = model;
    int depth = 0;
    // At most MAX_PARENTS models are read, so a parent cycle stops here and resolves with whatever
    // has been gathered.
    while (current != null && depth < MAX_PARENTS) {
      String location = withNamespace(current);
      String namespace = location.substring(0, location.indexOf(':'));
      String path = location.substring(location.indexOf(':') + 1);
      // Ids without a namespace default to minecraft:, so an unqualified parent such as
      // item/generated ends the walk here and its path decides the kind of art.
      if ("minecraft".equals(namespace) || "builtin".equals(namespace)) {
        return vanillaParent(path, textures, elements, files);
      }
      json = json(files, "assets/" + namespace + "/models/" + path + ".json");
      if (json == null) {
        // A missing or unparseable first model means nothing was gathered, so byName tries a
        // texture named after the item; deeper in the chain the data already collected is used.
        return depth == 0 ? byName(location, files) : finish(textures, elements, files);
      }
      JsonElement own = json.get("textures");
      if (own != null && own.isJsonObject()) {
        for (Map.Entry<String, JsonElement> entry : own.getAsJsonObject().entrySet()) {
          // The nearest model is read first, so a variable it sets is never overwritten by a
          // parent; non-primitive values are ignored.
          if (!textures.containsKey(entry.getKey()) && entry.getValue().isJsonPrimitive()) {
            textures.put(entry.getKey(), entry.getValue().getAsString());
          }
        }
      }
      // Only the first elements array met is kept, so the nearest model's geometry wins over its
      // parents'.
      if (elements == null && json.get("elements") != null && json.get("elements").isJsonArray()) {
        elements = json.getAsJsonArray("elements");
      }
      current = string(json, "parent");
      depth++;
    }
    return finish(textures, elements, files);
  }

  private static Icon vanillaParent(String path, Map<String, String> textures, JsonArray elements, Files files) {
    // Built-in parents are never read: item/ paths and builtin/generated mean layered flat art
    // unless a child supplied elements, builtin/entity uses only the particle texture, and any
    // other built-in parent is treated as a block.
    if (elements == null && (path.startsWith("item/") || path.equals("builtin/generated"))) {
      return flat(textures, files);
    }
    if (elements == null && path.equals("builtin/entity")) {
      return single(texture(textures, "#particle", files));
    }
    return block(textures, elements, files);
  }

  /**
   * Reached when the chain ends without a built-in parent: elements mean a block, otherwise
   * layered art, and as a last try block's guesses at variable names.
   */
  private static Icon finish(Map<String, String> textures, JsonArray elements, Files files) {
    if (elements != null) {
      return block(textures, elements, files);
    }
    Icon flat = flat(textures, files);
    return flat != null ? flat : block(textures, null, files);
  }

  private static Icon flat(Map<String, String> textures, Files files) {
    java.util.List<String> layers = new java.util.ArrayList<String>();
    // Only layer0 through layer9 are checked and gaps are allowed, so layer0 and layer2 give a
    // two-entry list.
    for (int i = 0; i < 10; i++) {
      String layer = texture(textures, "#layer" + i, files);
      if (layer != null) {
        layers.add(layer);
      }
    }
    if (layers.isEmpty()) {
      return single(texture(textures, "#particle", files));
    }
    return new Icon(Kind.FLAT, layers);
  }

  private static Icon block(Map<String, String> textures, JsonArray elements, Files files) {
    // Only the element with the biggest clipped volume is used; the others are ignored.
    JsonObject largest = largest(elements);
    String up;
    String left;
    String right;
    if (largest != null) {
      if (volume(largest) < MIN_CUBE_VOLUME) {
        // A thin element is drawn as a single flat face.
        String face = face(largest, textures, files, "north", "south", "east", "west", "up");
        return single(face != null ? face : texture(textures, "#particle", files));
      }
      // Each slot tries its named face first and then fallbacks, so a box lacking an up face still
      // shows its down texture on top.
      up = face(largest, textures, files, "up", "down");
      left = face(largest, textures, files, "north", "south", "west", "east");
      right = face(largest, textures, files, "east", "west", "south", "north");
    } else {
      // Without elements, common variable names are guessed in order, with the particle texture as
      // the final choice.
      up = first(textures, files, "#up", "#top", "#end", "#all", "#side", "#particle");
      left = first(textures, files, "#north", "#front", "#side", "#all", "#particle");
      right = first(textures, files, "#east", "#side", "#all", "#particle");
    }
    // Any face that resolved fills the missing ones, so a block icon always holds exactly three
    // paths: top, left, right.
    String any = up != null ? up : left != null ? left : right;
    if (any == null) {
      return null;
    }
    java.util.List<String> faces = new java.util.ArrayList<String>();
    faces.add(up != null ? up : any);
    faces.add(left != null ? left : any);
    faces.add(right != null ? right : any);
    return new Icon(Kind.BLOCK, faces);
  }

  private static Icon single(String texture) {
    if (texture == null) {
      return null;
    }
    java.util.List<String> layers = new java.util.ArrayList<String>();
    layers.add(texture);
    return new Icon(Kind.FLAT, layers);
  }

  /** Last resort: a flat PNG named after the item, straight off the asset tree. */
  private static Icon byName(String location, Files files) {
    String namespace = location.substring(0, location.indexOf(':'));
    String path = location.substring(location.indexOf(':') + 1);
    // One leading item/ is dropped, so mymod:item/ruby_sword and mymod:ruby_sword both look for
    // assets/mymod/textures/item/ruby_sword.png.
    String name = path.startsWith("item/") ? path.substring("item/".length()) : path;
    String texture = "assets/" + namespace + "/textures/item/" + name + ".png";
    return files.exists(texture) ? single(texture) : null;
  }

  private static JsonObject largest(JsonArray elements) {
    if (elements == null) {
      return null;
    }
    JsonObject largest = null;
    // Starting below zero lets even a zero-volume element (missing or malformed from/to) be
    // chosen; ties keep the earlier element because the comparison is strict.
    double size = -1;
    for (JsonElement element : elements) {
      if (!element.isJsonObject()) {
        continue;
      }
      double volume = volume(element.getAsJsonObject());
      if (volume > size) {
        size = volume;
        largest = element.getAsJsonObject();
      }
    }
    return largest;
  }

  static double volume(JsonObject element) {
    double[] from = vector(element.get("from"));
    double[] to = vector(element.get("to"));
    if (from == null || to == null) {
      return 0;
    }
    double volume = 1;
    for (int i = 0; i < 3; i++) {
      // Each extent is clipped to 16 and scaled to 0..1, so the product lies in 0..1; from [0,0,7]
      // to [16,16,9] gives 1 × 1 × 2/16 = 0.125, under MIN_CUBE_VOLUME.
      volume *= Math.min(16, Math.abs(to[i] - from[i])) / 16.0;
    }
    return volume;
  }

  private static double[] vector(JsonElement element) {
    // Anything but exactly three numbers yields null, which makes volume report 0.
    if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 3) {
      return null;
    }
    double[] vector = new double[3];
    for (int i = 0; i < 3; i++) {
      JsonElement value = element.getAsJsonArray().get(i);
      if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
        return null;
      }
      vector[i] = value.getAsDouble();
    }
    return vector;
  }

  private static String face(JsonObject element, Map<String, String> textures, Files files, String... names) {
    JsonElement faces = element.get("faces");
    if (faces == null || !faces.isJsonObject()) {
      return null;
    }
    for (String name : names) {
      JsonElement face = faces.getAsJsonObject().get(name);
      if (face == null || !face.isJsonObject()) {
        continue;
      }
      // A face texture is usually a #variable, resolved against the variables merged from the
      // whole chain.
      String texture = texture(textures, string(face.getAsJsonObject(), "texture"), files);
      if (texture != null) {
        return texture;
      }
    }
    return null;
  }

  private static String first(Map<String, String> textures, Files files, String... references) {
    for (String reference : references) {
      String texture = texture(textures, reference, files);
      if (texture != null) {
        return texture;
      }
    }
    return null;
  }

  /** Walk a #reference chain and turn the terminal namespaced id into an asset path. */
  static String texture(Map<String, String> textures, String reference, Files files) {
    String value = reference;
    int i = 0;
    // Follows #name links through the merged map for at most MAX_PARENTS steps, so a loop such as
    // #a to #b to #a ends still starting with # and yields null.
    while (value != null && value.startsWith("#") && i < MAX_PARENTS) {
      value = textures.get(value.substring(1));
      i++;
    }
    if (value == null || value.startsWith("#")) {
      return null;
    }
    // An unqualified value defaults to minecraft:, which the check below rejects, so only textures
    // in other namespaces are returned.
    String location = withNamespace(value);
    if (!ID.matcher(location).matches() || location.contains("..") || location.startsWith("minecraft:")) {
      return null;
    }
    // mymod:item/ruby becomes assets/mymod/textures/item/ruby.png, returned only when Files
    // reports it present.
    String path = "assets/" + location.substring(0, location.indexOf(':')) + "/textures/"
        + location.substring(location.indexOf(':') + 1) + ".png";
    return files.exists(path) ? path : null;
  }

  private static JsonObject json(Files files, String path) {
    byte[] bytes = files.read(path);
    if (bytes == null) {
      return null;
    }
    try {
      // Parse failures are swallowed and the file is treated as absent, as is a top-level value
      // that is not an object.
      JsonElement element = new com.google.gson.JsonParser().parse(new String(bytes, UTF_8));
      return element.isJsonObject() ? element.getAsJsonObject() : null;
    } catch (RuntimeException broken) {
      return null;
    }
  }

  private static String string(JsonObject object, String member) {
    JsonElement value = object.get(member);
    // Numbers and booleans come back in string form; arrays, objects and JSON null give null.
    return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
  }

  private static String strip(String value) {
    return value != null && value.startsWith("minecraft:") ? value.substring("minecraft:".length()) : value;
  }

  private static String withNamespace(String location) {
    return location.indexOf(':') < 0 ? "minecraft:" + location : location;
  }
}
