/*
 * Gathers what a scene capture depicts around an integer origin. collect asks a Source for the
 * entities in a fixed box, skips the ridden vehicle and describes each entity, then hands the
 * descriptions to select. select filters them by position, splits them into players, scene
 * entities and mobs, sorts each list nearest to the player and caps it. Vehicle, dimension, biome
 * and self are then attached through the with copies. Each of those values is read through a guard
 * that turns a thrown RuntimeException or LinkageError into null. appendJson writes the result,
 * and frozen lets the per-player values be read once and reused.
 */
package eu.mc.sync.logic.services.scene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The players, scene entities and mobs around a capture origin, bounded and
 * sorted nearest first, together with the ridden vehicle, the dimension, the
 * biome and the capturing player's own pose.
 */
public final class SceneFigures {

    /**
     * The caps apply after sorting, so a crowded scene keeps the 16 players, 64 scene entities and
     * 48 mobs nearest the capturing player.
     */
    static final int MAX_PLAYERS = 16;
    static final int MAX_ENTITIES = 64;
    static final int MAX_MOBS = 48;

    /** Entity types depicted as scene entities rather than as mobs. */
    public static final Set<String> ENTITY_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "minecraft:item_frame", "minecraft:glow_item_frame", "minecraft:painting",
            "minecraft:armor_stand", "minecraft:mannequin", "minecraft:cushion",
            "minecraft:block_display", "minecraft:item_display", "minecraft:text_display",
            "minecraft:item")));

    /**
     * isMob rejects this type, so a figure reported with the player type is never listed among the
     * mobs.
     */
    private static final String PLAYER_TYPE = "minecraft:player";

    private final int originX;
    private final int originY;
    private final int originZ;
    /**
     * Built by select and shared, not copied, by the with copies; nothing here modifies them
     * afterwards.
     */
    private final List<SceneFigure> players;
    private final List<SceneFigure> entities;
    private final List<SceneFigure> mobs;
    /**
     * These four are null after select and are filled in by the with copies that collect chains
     * on.
     */
    private final SceneVehicle vehicle;
    private final String dimension;
    private final String biome;
    private final SceneSelf self;

    /**
     * Access to the entities around the player, kept behind an interface so the
     * platform supplies the game-specific lookups.
     */
    public interface Source<E> {
        Iterable<? extends E> entitiesIn(double minX, double minY, double minZ,
                double maxX, double maxY, double maxZ);

        /**
         * May return null to leave an entity out; collect also treats a thrown RuntimeException or
         * LinkageError as null.
         */
        SceneFigure describe(E entity);

        /** The vehicle the player is riding, or null. */
        default E vehicle() {
            return null;
        }

        /** Describes the ridden vehicle, or null when it is not depicted. */
        default SceneVehicle describeVehicle(E vehicle) {
            return null;
        }

        /** The dimension id the player stands in, or null. */
        default String dimension() {
            return null;
        }

        /** The biome id under the player, or null. */
        default String biome() {
            return null;
        }

        /** The capturing player's own pose and equipment, or null. */
        default SceneSelf self() {
            return null;
        }
    }

    private SceneFigures(int originX, int originY, int originZ,
            List<SceneFigure> players, List<SceneFigure> entities, List<SceneFigure> mobs,
            SceneVehicle vehicle, String dimension, String biome, SceneSelf self) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.players = players;
        this.entities = entities;
        this.mobs = mobs;
        this.vehicle = vehicle;
        this.dimension = dimension;
        this.biome = biome;
        this.self = self;
    }

    /** Whether a reported type names one of the entities the card depicts. */
    public static boolean isSceneEntity(String type) {
        return type != null && ENTITY_TYPES.contains(type);
    }

    /** Whether a reported type is a mob: neither a player nor a scene entity. */
    public static boolean isMob(String type) {
        // Anything non-empty that is neither the player type nor in ENTITY_TYPES counts, so an
        // unlisted id such as minecraft:zombie is a mob.
        return type != null && !type.isEmpty()
                && !PLAYER_TYPE.equals(type) && !isSceneEntity(type);
    }

    /**
     * Turns a CamelCase name into a namespaced snake_case id: "ArmorStand"
     * becomes "minecraft:armor_stand".
     */
    public static String legacyId(String name) {
        // name must be non-null, since its length is read at once.
        StringBuilder id = new StringBuilder("minecraft:");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                // No underscore goes before the first letter or after an existing underscore, so
                // "Foo_Bar" gives minecraft:foo_bar; each capital in a run gets its own
                // underscore, so "TNT" gives minecraft:t_n_t.
                if (i > 0 && name.charAt(i - 1) != '_') {
                    id.append('_');
                }
                id.append(Character.toLowerCase(c));
            } else {
                id.append(c);
            }
        }
        return id.toString();
    }

    /**
     * Collects the players, entities and mobs in the box around the origin and
     * selects those the card depicts.
     */
    public static <E> SceneFigures collect(Source<E> source,
            double playerX, double playerY, double playerZ,
            int originX, int originY, int originZ) {
        // Kept outside the try, so figures described before a failure partway through the
        // iteration still reach select.
        List<SceneFigure> found = new ArrayList<>();
        // The ridden vehicle is shipped on its own, never as a figure.
        E ridden = vehicleOf(source);
        // A description without a type also becomes null here, so such a vehicle is not shipped,
        // yet it is still skipped in the loop below.
        SceneVehicle vehicle = ridden == null ? null : describeVehicle(source, ridden);

        try {
            // Same box that inside() checks: 12 blocks each way horizontally, 6 below, 8 above,
            // with 1 added to each maximum so the outermost blocks are covered to their far faces;
            // for origin x 100 the x range is 88 to 113.
            Iterable<? extends E> anchored = source.entitiesIn(
                    originX - 12, originY - 6, originZ - 12,
                    originX + 12 + 1, originY + 8 + 1, originZ + 12 + 1);
            for (E entity : anchored) {
                if (ridden != null && ridden.equals(entity)) {
                    continue;
                }
                SceneFigure figure = describe(source, entity);
                if (figure != null) {
                    found.add(figure);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A failing search omits the figures, never the capture.
        }

        // Dimension and biome are trimmed and blank values become null; self is taken as returned.
        return select(found, playerX, playerY, playerZ, originX, originY, originZ)
                .with(vehicle)
                .with(id(dimensionOf(source)), id(biomeOf(source)), selfOf(source));
    }

    /**
     * Snapshots the vehicle, dimension and self of a source; the entity search,
     * descriptions and biome still read through to it.
     */
    public static <E> Source<E> frozen(Source<E> source) {
        // Each value is read once now through the same null-on-failure guards, so collect calls on
        // the returned source see these snapshots instead of live values.
        E ridden = vehicleOf(source);
        SceneVehicle vehicle = ridden == null ? null : describeVehicle(source, ridden);
        String dimension = dimensionOf(source);
        SceneSelf self = selfOf(source);
        return new Source<E>() {
            @Override
            public Iterable<? extends E> entitiesIn(double minX, double minY, double minZ,
                    double maxX, double maxY, double maxZ) {
                return source.entitiesIn(minX, minY, minZ, maxX, maxY, maxZ);
            }

            @Override
            public SceneFigure describe(E entity) {
                return source.describe(entity);
            }

            @Override
            public E vehicle() {
                return ridden;
            }

            // Ignores its argument and returns the snapshot; collect calls it only when vehicle()
            // gave a non-null entity, which here is the snapshot too.
            @Override
            public SceneVehicle describeVehicle(E ignored) {
                return vehicle;
            }

            @Override
            public String dimension() {
                return dimension;
            }

            @Override
            public String biome() {
                // Not snapshotted: every call reaches the wrapped source, and collect's biomeOf
                // guard covers a failure there.
                return source.biome();
            }

            @Override
            public SceneSelf self() {
                return self;
            }
        };
    }

    /**
     * Like the other guards below, maps a thrown RuntimeException or LinkageError to null, so a
     * failing lookup drops only this value and not the capture.
     */
    private static String dimensionOf(Source<?> source) {
        try {
            return source.dimension();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static String biomeOf(Source<?> source) {
        try {
            return source.biome();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static SceneSelf selfOf(Source<?> source) {
        try {
            return source.self();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** A raw value trimmed, or null when it is absent or blank. */
    private static String id(String value) {
        // For example " minecraft:plains " becomes "minecraft:plains", and an all-space value
        // becomes null, so appendJson leaves the field out.
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static <E> E vehicleOf(Source<E> source) {
        try {
            return source.vehicle();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static <E> SceneVehicle describeVehicle(Source<E> source, E vehicle) {
        try {
            SceneVehicle described = source.describeVehicle(vehicle);
            // A description with a null type counts as no vehicle, so appendJson never writes a
            // vehicle without its type.
            return described != null && described.getType() != null ? described : null;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Copies instead of mutating, so a built instance never changes; the three lists are shared
     * between copies.
     */
    SceneFigures with(SceneVehicle vehicle) {
        return new SceneFigures(originX, originY, originZ, players, entities, mobs,
                vehicle, dimension, biome, self);
    }

    SceneFigures with(String dimension, String biome, SceneSelf self) {
        return new SceneFigures(originX, originY, originZ, players, entities, mobs,
                vehicle, dimension, biome, self);
    }

    private static <E> SceneFigure describe(Source<E> source, E entity) {
        try {
            return source.describe(entity);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Keeps the figures inside the box around the origin, partitions them into
     * players, scene entities and mobs, sorts each nearest to the player first
     * and caps it.
     */
    static SceneFigures select(List<SceneFigure> found,
            double playerX, double playerY, double playerZ,
            int originX, int originY, int originZ) {
        List<SceneFigure> players = new ArrayList<>();
        List<SceneFigure> entities = new ArrayList<>();
        List<SceneFigure> mobs = new ArrayList<>();
        for (SceneFigure figure : found) {
            // Each figure's own coordinates are checked here, whatever the search returned.
            if (!inside(figure, originX, originY, originZ)) {
                continue;
            }
            // A figure fitting no branch is dropped, such as a SceneEntity whose type is outside
            // ENTITY_TYPES or a SceneMob typed as a player.
            if (figure instanceof ScenePlayer) {
                players.add(figure);
            } else if (figure instanceof SceneEntity
                    && isSceneEntity(((SceneEntity) figure).getType())) {
                entities.add(figure);
            } else if (figure instanceof SceneMob
                    && isMob(((SceneMob) figure).getType())) {
                mobs.add(figure);
            }
        }
        // Nearest first, so the caps drop the farthest figures.
        Comparator<SceneFigure> closest = new Comparator<SceneFigure>() {
            @Override
            public int compare(SceneFigure a, SceneFigure b) {
                // Compares squared distances, which order figures the same as true distances
                // without a square root; Collections.sort is stable, so equal distances keep the
                // order they were found in.
                return Double.compare(
                        distance(a, playerX, playerY, playerZ),
                        distance(b, playerX, playerY, playerZ));
            }
        };
        Collections.sort(players, closest);
        Collections.sort(entities, closest);
        Collections.sort(mobs, closest);
        // Vehicle, dimension, biome and self start null here and are attached by collect.
        return new SceneFigures(originX, originY, originZ,
                cap(players, MAX_PLAYERS), cap(entities, MAX_ENTITIES), cap(mobs, MAX_MOBS),
                null, null, null, null);
    }

    private static boolean inside(SceneFigure figure, int originX, int originY, int originZ) {
        // Twelve blocks to either side, six below and eight above the origin,
        // the outermost blocks included.
        return within(figure.x - originX, -12, 12)
                && within(figure.y - originY, -6, 8)
                && within(figure.z - originZ, -12, 12);
    }

    private static boolean within(double offset, int min, int max) {
        // The upper bound is exclusive at max + 1, so for max 12 an offset of 12.9 is inside and
        // 13.0 is not, while for min -12 an offset of -12.0 is inside.
        return offset >= min && offset < max + 1;
    }

    private static double distance(SceneFigure figure, double x, double y, double z) {
        double dx = figure.x - x;
        double dy = figure.y - y;
        double dz = figure.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static List<SceneFigure> cap(List<SceneFigure> figures, int max) {
        // The head is copied out of the subList view, so the kept list no longer depends on the
        // longer sorted one; a list at or under the cap is returned as is.
        return figures.size() <= max ? figures : new ArrayList<>(figures.subList(0, max));
    }

    int playerCount() {
        return players.size();
    }

    int entityCount() {
        return entities.size();
    }

    int mobCount() {
        return mobs.size();
    }

    /** The dimension the player stood in, or null when none could be named. */
    public String getDimension() {
        return dimension;
    }

    /** The biome under the player, or null when none could be named. */
    public String getBiome() {
        return biome;
    }

    public SceneSelf getSelf() {
        return self;
    }

    /** The vehicle the player rides, or null. */
    public SceneVehicle getVehicle() {
        return vehicle;
    }

    /**
     * Every part starts with a comma, so this must follow a field already written into an open
     * object; empty lists and null values are left out entirely.
     */
    void appendJson(StringBuilder out) {
        appendList(out, "players", players);
        appendList(out, "entities", entities);
        appendList(out, "mobs", mobs);
        if (vehicle != null) {
            out.append(",\"vehicle\":");
            vehicle.appendJson(out, originX, originY, originZ);
        }
        SceneJson.appendField(out, "dimension", dimension);
        SceneJson.appendField(out, "biome", biome);
        if (self != null) {
            out.append(",\"self\":");
            self.appendJson(out);
        }
    }

    private void appendList(StringBuilder out, String key, List<SceneFigure> figures) {
        if (figures.isEmpty()) {
            return;
        }
        out.append(",\"").append(key).append("\":[");
        for (int i = 0; i < figures.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            figures.get(i).appendJson(out, originX, originY, originZ);
        }
        out.append(']');
    }
}
