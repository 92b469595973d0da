/*
 * Adds up byte counts per world, per dimension within a world, and per other folder. It renders
 * them as JSON entries of name and whole MiB, largest first. Callers fill it through world,
 * outsideWorld, World.add, addFolder and markOwn, then call toJson. toJson renders again with
 * tighter world, dimension and folder limits until the text fits MAX_JSON or the limits reach
 * their minimums. Entries past a limit are summed into moreWorlds or moreFolders totals, and the
 * folder marked as own is always shown.
 */
package eu.mc.sync.logic.services.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sizes of worlds, their dimensions and other folders, rendered as JSON with names, counts and
 * sizes in MiB, kept within {@link #MAX_JSON} characters where the limits allow.
 */
final class FolderBreakdown {
    /** Limits for the JSON output. */
    static final int MAX_WORLDS = 16;
    /**
     * Limits per world and across all worlds, folders shown, and name length in characters.
     */
    static final int MAX_DIMENSIONS_PER_WORLD = 8;
    static final int MAX_DIMENSIONS = 24;
    static final int MAX_FOLDERS = 10;
    static final int MAX_NAME = 64;
    static final int MAX_JSON = 6_000;
    /**
     * Sizes are divided down to whole MiB, so anything under 1 MiB shows as 0.
     */
    private static final long MIB = 1024L * 1024L;

    /**
     * bytes counts every addition, including ones with a null dimension that never appear in
     * dimensions.
     */
    static final class World {
        final String name;
        final boolean outside;
        final boolean otherDrive;
        long bytes;
        final Map<String, Long> dimensions = new HashMap<String, Long>();

        World(String name, boolean outside, boolean otherDrive) {
            this.name = name;
            this.outside = outside;
            this.otherDrive = otherDrive;
        }

        void add(String dimension, long value) {
            bytes += value;
            if (dimension != null) FolderBreakdown.add(dimensions, dimension, value);
        }
    }

    /**
     * Outside worlds are keyed with a NUL prefix, so an outside world and an inside world with the
     * same name stay separate.
     */
    private final Map<String, World> worlds = new HashMap<String, World>();
    private final Map<String, Long> folders = new HashMap<String, Long>();
    /**
     * Name of the folder flagged as own in the output; it is also used to look up ownBytes.
     */
    private String own;

    World world(String name) {
        return world(name, false, false);
    }

    World outsideWorld(String name, boolean otherDrive) {
        return world(name, true, otherDrive);
    }

    private World world(String name, boolean outside, boolean otherDrive) {
        // The otherDrive flag is fixed when the world is first created; later calls with a
        // different flag return the existing entry unchanged.
        String key = outside ? "\0" + name : name;
        World world = worlds.get(key);
        if (world == null) {
            world = new World(name, outside, otherDrive);
            worlds.put(key, world);
        }
        return world;
    }

    void addFolder(String name, long value) {
        add(folders, name, value);
    }

    void markOwn(String name) {
        own = name;
        // Adding zero creates the entry, so the own folder appears even with no bytes added.
        add(folders, name, 0L); // listed even when nothing has been added to it
    }

    long ownBytes() {
        Long value = own == null ? null : folders.get(own);
        // Gives -1 when markOwn has never been called.
        return value == null ? -1L : value.longValue();
    }

    String toJson() {
        // Gives null, not an empty object, when nothing was recorded.
        if (worlds.isEmpty() && folders.isEmpty()) return null;
        int worldLimit = MAX_WORLDS, folderLimit = MAX_FOLDERS, dimensionLimit = MAX_DIMENSIONS;
        String json = toJson(worldLimit, dimensionLimit, folderLimit);
        // Limits go (16,24,10) → (16,0,10) → (8,0,5) → (4,0,2) → (2,0,1) → (1,0,1); after that the
        // loop stops and returns the text even if it is still longer than MAX_JSON.
        while (json.length() > MAX_JSON && (worldLimit > 1 || folderLimit > 1 || dimensionLimit > 0)) {
            // Drop dimensions first, then halve the world and folder limits.
            if (dimensionLimit > 0) dimensionLimit = 0;
            else {
                worldLimit = Math.max(1, worldLimit / 2);
                folderLimit = Math.max(1, folderLimit / 2);
            }
            json = toJson(worldLimit, dimensionLimit, folderLimit);
        }
        return json;
    }

    private String toJson(int worldLimit, int dimensionLimit, int folderLimit) {
        JsonObject root = new JsonObject();
        List<World> order = new ArrayList<World>(worlds.values());
        // Worlds are sorted largest first, with ties broken by name so repeated renders give the
        // same order.
        Collections.sort(order, new Comparator<World>() {
            public int compare(World a, World b) {
                return a.bytes != b.bytes ? Long.compare(b.bytes, a.bytes) : a.name.compareTo(b.name);
            }
        });
        if (!order.isEmpty()) {
            JsonArray array = new JsonArray();
            long hiddenBytes = 0L;
            int dimensionsLeft = dimensionLimit;
            for (int index = 0; index < order.size(); index++) {
                World world = order.get(index);
                // Worlds past the limit are not listed; their bytes go into the moreWorlds
                // summary.
                if (index >= worldLimit) { hiddenBytes += world.bytes; continue; }
                JsonObject object = entry("name", world.name, world.bytes);
                if (world.outside) object.addProperty("outside", Boolean.TRUE);
                if (world.otherDrive) object.addProperty("otherDrive", Boolean.TRUE);
                // Dimensions are listed only for worlds with more than one. They are capped at 8
                // per world and 24 in total, and the total is shared by worlds in size order.
                if (world.dimensions.size() > 1 && dimensionsLeft > 0) {
                    JsonArray dimensions = new JsonArray();
                    for (Map.Entry<String, Long> dimension : largest(world.dimensions)) {
                        if (dimensions.size() >= MAX_DIMENSIONS_PER_WORLD || dimensionsLeft == 0) break;
                        dimensions.add(entry("id", dimension.getKey(), dimension.getValue()));
                        dimensionsLeft--;
                    }
                    object.add("dims", dimensions);
                }
                array.add(object);
            }
            root.add("worlds", array);
            more(root, "moreWorlds", order.size() - array.size(), hiddenBytes);
        }
        if (!folders.isEmpty()) {
            List<Map.Entry<String, Long>> all = largest(folders);
            // Copied from the sublist so the own entry can be added or removed without touching
            // the full sorted list.
            List<Map.Entry<String, Long>> shown = new ArrayList<Map.Entry<String, Long>>(all.subList(0, Math.min(folderLimit, all.size())));
            Map.Entry<String, Long> ownEntry = null;
            for (Map.Entry<String, Long> folder : all) if (folder.getKey().equals(own)) ownEntry = folder;
            if (ownEntry != null && !shown.contains(ownEntry)) {
                // When the list is full, the own folder replaces the smallest shown entry; with a
                // limit of 5 and own ranked 8th, the top 4 are shown plus own.
                if (shown.size() >= folderLimit) shown.remove(shown.size() - 1);
                shown.add(ownEntry);
            }
            JsonArray array = new JsonArray();
            long hiddenBytes = 0L;
            // Membership uses Map.Entry equality on key and value; every shown entry comes from
            // all, so exactly the unshown entries are summed.
            for (Map.Entry<String, Long> folder : all) if (!shown.contains(folder)) hiddenBytes += folder.getValue();
            for (Map.Entry<String, Long> folder : shown) {
                JsonObject object = entry("name", folder.getKey(), folder.getValue());
                // An identity check works here because ownEntry and the shown entries are the same
                // objects taken from all.
                if (folder == ownEntry) object.addProperty("own", Boolean.TRUE);
                array.add(object);
            }
            root.add("folders", array);
            more(root, "moreFolders", all.size() - shown.size(), hiddenBytes);
        }
        return root.toString();
    }

    private static JsonObject entry(String key, String name, long bytes) {
        JsonObject object = new JsonObject();
        // Names longer than 64 characters are cut, not replaced by a marker.
        object.addProperty(key, name.length() <= MAX_NAME ? name : name.substring(0, MAX_NAME));
        object.addProperty("mib", Long.valueOf(bytes / MIB));
        return object;
    }

    private static void more(JsonObject root, String key, int count, long bytes) {
        // The summary object is left out entirely when nothing was hidden.
        if (count <= 0) return;
        JsonObject object = new JsonObject();
        object.addProperty("count", Integer.valueOf(count));
        object.addProperty("mib", Long.valueOf(bytes / MIB));
        root.add(key, object);
    }

    private static void add(Map<String, Long> target, String key, long value) {
        Long old = target.get(key);
        // A missing key starts at the given value; otherwise the value is added to the existing
        // total.
        target.put(key, old == null ? value : old.longValue() + value);
    }

    private static List<Map.Entry<String, Long>> largest(Map<String, Long> values) {
        List<Map.Entry<String, Long>> all = new ArrayList<Map.Entry<String, Long>>(values.entrySet());
        Collections.sort(all, new Comparator<Map.Entry<String, Long>>() {
            public int compare(Map.Entry<String, Long> left, Map.Entry<String, Long> right) {
                // Sorts largest first, then by key, so the order of equal sizes does not depend on
                // HashMap order.
                int byBytes = Long.compare(right.getValue().longValue(), left.getValue().longValue());
                return byBytes != 0 ? byBytes : left.getKey().compareTo(right.getKey());
            }
        });
        return all;
    }
}
