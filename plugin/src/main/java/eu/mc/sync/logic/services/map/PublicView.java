/*
 * Decides, per requested web path, whether a page may go out as is, must be replaced, or must be
 * filtered first. A PublicView is built once from the JSON view block by of; apply is then called
 * per request with the path and the page produced elsewhere. apply checks in a fixed order: a
 * hidden map path becomes an empty 404, the live player list becomes an empty list when players
 * are not public, and a successful root settings page is decompressed, parsed with the given Gson
 * and rewritten without the hidden ids. All path checks share route, which drops the query and the
 * leading slash before splitting.
 */
package eu.mc.sync.logic.services.map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * What the public web view is allowed to show: which maps are hidden and
 * whether anonymous visitors may see the player list.
 * <p>
 * Hiding a map means: its files answer 404 and it is removed from the map
 * list in the root settings.
 */
final class PublicView {

    /** The default restricts nothing but the player list. */
    static final PublicView DEFAULT = new PublicView(Collections.emptySet(), false, 24);

    /** The body answered instead of the real player list. */
    private static final byte[] NO_PLAYERS = "{\"players\":[]}".getBytes(StandardCharsets.UTF_8);

    /** Ids of the maps that may not be shown, as configured. */
    final Set<String> hiddenMaps;
    /** Whether anonymous visitors may see the players. */
    final boolean livePlayers;
    /** Maximum number of visitors, kept between 1 and 24. */
    final int maxVisitors;

    PublicView(Set<String> hiddenMaps, boolean livePlayers, int maxVisitors) {
        // Copied into a private set and wrapped, so later changes to the caller's set do not reach
        // this view.
        this.hiddenMaps = Collections.unmodifiableSet(new HashSet<>(hiddenMaps));
        this.livePlayers = livePlayers;
        // Clamped to 1..24: a configured 0 becomes 1, and 100 becomes 24.
        this.maxVisitors = Math.max(1, Math.min(maxVisitors, 24));
    }

    /** Reads a view block; missing or not an object means the default. */
    static PublicView of(JsonElement view) {
        if (view == null || !view.isJsonObject()) {
            return DEFAULT;
        }
        JsonObject object = view.getAsJsonObject();
        Set<String> hidden = new HashSet<>();
        JsonElement hide = object.get("hide");
        if (hide != null && hide.isJsonArray()) {
            for (JsonElement id : hide.getAsJsonArray()) {
                // Only primitive entries count, so nested arrays or objects in "hide" are skipped;
                // a number is kept by its string form, so 7 hides map "7".
                if (id.isJsonPrimitive()) {
                    hidden.add(id.getAsString());
                }
            }
        }
        JsonElement players = object.get("players");
        JsonElement visitors = object.get("visitors");
        // Players stay private unless "players" is a primitive reading true; a missing "visitors"
        // falls back to 24, and any number is clamped by the constructor.
        return new PublicView(hidden, players != null && players.isJsonPrimitive() && players.getAsBoolean(),
                visitors != null && visitors.isJsonPrimitive() ? visitors.getAsInt() : 24);
    }

    /** Whether the path points into one of the hidden maps (ignoring case). */
    boolean hides(String path) {
        String[] route = route(path);
        // Only paths of the form /maps/<id>/... can be hidden; "/maps" alone or "/tiles/x" yield
        // false.
        if (route.length < 2 || !route[0].equalsIgnoreCase("maps")) {
            return false;
        }
        // Compared ignoring case, so a hidden "World" also hides /maps/world/...
        return isHiddenId(route[1]);
    }

    /** Whether the path delivers the live player data: /live/players[.json] or /maps/&lt;id&gt;/live/players[.json]. */
    static boolean isPlayerList(String path) {
        String[] route = route(path);
        // Index of the "live" segment: after /maps/<id> for a single map, at the start otherwise.
        int live = route.length > 2 && route[0].equalsIgnoreCase("maps") ? 2 : 0;
        // Exactly two segments must follow from the live index: /maps/w/live/players has four
        // segments with live at 2, /live/players.json has two with live at 0, and a deeper path
        // such as /live/players/x is rejected.
        if (route.length == live + 2 && route[live].equalsIgnoreCase("live")) {
            return route[live + 1].equalsIgnoreCase("players") || route[live + 1].equalsIgnoreCase("players.json");
        }
        return false;
    }

    /** Whether the path delivers the root settings (/settings.json). */
    static boolean isRootSettings(String path) {
        String[] route = route(path);
        return route.length == 1 && route[0].equalsIgnoreCase("settings.json");
    }

    /** The path split into its segments, without query and leading slash. */
    private static String[] route(String path) {
        int query = path.indexOf('?');
        String route = query < 0 ? path : path.substring(0, query);
        // A path of "" or "/" gives no segments; the limit -1 keeps trailing empty segments, so
        // "/maps/world/?a=1" becomes ["maps", "world", ""].
        return route.length() <= 1 ? new String[0] : route.substring(1).split("/", -1);
    }

    /**
     * Applies the view to a page: a 404 for hidden maps, an empty player list
     * when players are not public, and the root settings without hidden maps.
     */
    LocalWeb.Page apply(String path, LocalWeb.Page page, Gson gson) throws IOException {
        // Hiding is checked first, so a hidden map's own player list answers 404 even when players
        // are public.
        if (hides(path)) {
            return new LocalWeb.Page(404, "text/plain", false, new byte[0]);
        }
        // Answered with status 200 and an empty list instead of an error, whatever page was
        // produced.
        if (!livePlayers && isPlayerList(path)) {
            return new LocalWeb.Page(200, "application/json", false, NO_PLAYERS);
        }
        // Only a successful root settings page carries the map list to filter.
        if (hiddenMaps.isEmpty() || !isRootSettings(path) || page.status != 200) {
            return page;
        }
        // The rewritten body always goes out uncompressed with the gzip flag off, even when the
        // original was gzipped; plain has to decompress it first so the JSON can be parsed.
        return new LocalWeb.Page(200, "application/json", false, withoutHidden(plain(page), gson));
    }

    /** Removes the hidden maps from the map list of a root settings body. */
    byte[] withoutHidden(byte[] settings, Gson gson) {
        try {
            JsonElement parsed = gson.fromJson(new String(settings, StandardCharsets.UTF_8), JsonElement.class);
            if (parsed == null || !parsed.isJsonObject() || !parsed.getAsJsonObject().has("maps")) {
                return settings;
            }
            JsonObject root = parsed.getAsJsonObject();
            JsonArray kept = new JsonArray();
            for (JsonElement id : root.getAsJsonArray("maps")) {
                // Compared ignoring case, like hides; non-primitive entries in the list are kept
                // untouched. Example: maps ["a","b"] with "b" hidden becomes ["a"].
                if (!id.isJsonPrimitive() || !isHiddenId(id.getAsString())) {
                    kept.add(id);
                }
            }
            root.add("maps", kept);
            // Re-serialized by the given Gson, so whitespace and escaping follow its settings
            // rather than the original body.
            return gson.toJson(root).getBytes(StandardCharsets.UTF_8);
        } catch (JsonParseException | IllegalStateException broken) {
            // Not readable as expected: pass the settings through unchanged.
            return settings;
        }
    }

    /** Whether the map id is one of the hidden maps (ignoring case). */
    private boolean isHiddenId(String mapId) {
        for (String id : hiddenMaps) {
            if (id.equalsIgnoreCase(mapId)) {
                return true;
            }
        }
        return false;
    }

    /** The body of the page uncompressed. */
    private static byte[] plain(LocalWeb.Page page) throws IOException {
        if (!page.gzip) {
            // An uncompressed body is returned as the same array, not a copy.
            return page.body;
        }
        return LocalWeb.read(new GZIPInputStream(new ByteArrayInputStream(page.body)));
    }
}
