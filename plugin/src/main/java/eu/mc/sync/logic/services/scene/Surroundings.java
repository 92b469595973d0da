/*
 * Scans a fixed box of blocks around an origin through a caller-supplied reader and turns it into
 * a compact scene: a palette of state strings plus [dx, dy, dz, paletteIndex] tuples, a normalized
 * yaw and optional figures. scanBlocks fills a flat cell array holding palette indices or negative
 * sentinels. select then ranks each cell by its distance to open space and by liquid visibility,
 * sorts packed keys, and keeps the best MAX_BLOCKS. Only the states that survive get palette
 * entries. toJson renders the result, and the static state helpers build the canonical strings a
 * reader is expected to return.
 */
package eu.mc.sync.logic.services.scene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The blocks around an origin, scanned in a bounded box and reduced to a palette plus
 * positioned block tuples for the scene payload.
 *
 * <ul>
 * <li>Offsets are relative to the origin block; dx/dz are horizontal, dy is vertical. The box
 * spans -12..+12 horizontally and -6..+8 vertically.</li>
 * <li>Air, open blocks and liquids count as open space. Solid blocks are kept when they lie
 * within a few steps of open space; a liquid ranks ahead when it is seen next to air or a
 * non-liquid block, or lies right at the origin.</li>
 * <li>Blocks are ordered by rank and then by distance from the origin; at most
 * {@link #MAX_BLOCKS} are kept.</li>
 * <li>States are sent as canonical strings {@code id[k=v,...]}.</li>
 * </ul>
 */
public final class Surroundings {

    /** Relative scan bounds. */
    static final int MIN_DX = -12, MAX_DX = 12, MIN_DY = -6, MAX_DY = 8, MIN_DZ = -12, MAX_DZ = 12;

    /** Maximum number of blocks kept. */
    static final int MAX_BLOCKS = 5000;
    static final int DEPTH = 3;

    // Size of the scan box along each axis.
    private static final int SIZE_X = MAX_DX - MIN_DX + 1, SIZE_Y = MAX_DY - MIN_DY + 1,
            SIZE_Z = MAX_DZ - MIN_DZ + 1;
    /**
     * Cell sentinels stored in the scan array; palette indices are always zero or more, so any
     * negative cell has no state and is skipped by select, by the depth search and by the liquid
     * checks.
     */
    private static final int AIR = -1, NOT_LOADED = -2;

    /**
     * Called once per cell by scanBlocks, 25 × 15 × 25 = 9375 calls per scan, in dx, then dz, then
     * dy order.
     */
    public interface Reader {
        /** Canonical state at the offset, {@code null} if the chunk is not loaded. */
        String stateAt(int dx, int dy, int dz);
    }

    /**
     * Stored already normalized when built by select; the package-private constructor stores
     * whatever it is given.
     */
    private final double yaw;
    private final List<String> palette;
    /** [dx, dy, dz, paletteIndex] per block. */
    private final int[][] blocks;
    /** Optional figures appended to the JSON; {@code null} when absent. */
    private final SceneFigures figures;

    /**
     * Builds an instance without figures, taking the palette and tuples as given.
     */
    Surroundings(double yaw, List<String> palette, int[][] blocks) {
        this(yaw, palette, blocks, null);
    }

    private Surroundings(double yaw, List<String> palette, int[][] blocks, SceneFigures figures) {
        this.yaw = yaw;
        this.palette = palette;
        this.blocks = blocks;
        this.figures = figures;
    }

    /**
     * Scans the box through the reader; offsets the reader reports as not loaded are skipped.
     */
    public static Surroundings scan(double yaw, Reader reader) { return scan(yaw, reader, null); }

    /**
     * The block scan never sees the figures; when they are present, a second instance reuses the
     * scanned yaw, palette and tuples and adds them.
     */
    public static Surroundings scan(double yaw, Reader reader, SceneFigures figures) {
        Surroundings blocks = scanBlocks(yaw, reader);
        return figures == null ? blocks : new Surroundings(blocks.yaw, blocks.palette, blocks.blocks, figures);
    }

    /**
     * Each distinct non-air state gets an index in first-seen order, so states.get(i) is the
     * string for index i; stateIndex is only a lookup to keep indices unique.
     */
    private static Surroundings scanBlocks(double yaw, Reader reader) {
        List<String> states = new ArrayList<String>();
        Map<String, Integer> stateIndex = new HashMap<String, Integer>();
        int[] scan = new int[SIZE_X * SIZE_Y * SIZE_Z];
        for (int dx = MIN_DX; dx <= MAX_DX; dx++) {
            for (int dz = MIN_DZ; dz <= MAX_DZ; dz++) {
                for (int dy = MIN_DY; dy <= MAX_DY; dy++) {
                    String state = reader.stateAt(dx, dy, dz);
                    int cell;
                    // A null from the reader marks the cell NOT_LOADED, which is neither open
                    // space nor a neighbour that makes liquid visible.
                    if (state == null) cell = NOT_LOADED;
                    else if (BlockShapes.isAir(state)) cell = AIR;
                    else {
                        Integer idx = stateIndex.get(state);
                        if (idx == null) {
                            idx = Integer.valueOf(states.size());
                            states.add(state);
                            stateIndex.put(state, idx);
                        }
                        cell = idx.intValue();
                    }
                    // The loop order matches the layout of cellOf, so cells are written in
                    // increasing index order.
                    scan[cellOf(dx, dy, dz)] = cell;
                }
            }
        }
        return select(yaw, states, scan);
    }

    private static Surroundings select(double yaw, List<String> states, int[] scan) {
        // Flags are worked out once per distinct state rather than once per cell.
        boolean[] open = new boolean[states.size()];
        boolean[] liquid = new boolean[states.size()];
        for (int i = 0; i < open.length; i++) {
            open[i] = BlockShapes.isOpen(states.get(i));
            liquid[i] = BlockShapes.isLiquid(states.get(i));
            // Liquids count as open so that solid blocks touching water get depth 1 and are kept
            // like blocks next to air.
            open[i] |= liquid[i];
        }

        int[] depth = depths(scan, open);
        // Sized to every cell as an upper bound; only the first count entries are filled and
        // sorted.
        long[] sorted = new long[scan.length];
        int count = 0;
        for (int dx = MIN_DX; dx <= MAX_DX; dx++) {
            for (int dz = MIN_DZ; dz <= MAX_DZ; dz++) {
                for (int dy = MIN_DY; dy <= MAX_DY; dy++) {
                    int cell = cellOf(dx, dy, dz);
                    int state = scan[cell];
                    if (state < 0) continue; // air or not loaded
                    long layer;
                    if (liquid[state]) {
                        // Seen liquid ranks ahead of liquid enclosed by other liquid.
                        boolean seen = isSeen(scan, liquid, dx, dy, dz);
                        // Ranks in sort order: open non-liquid 0, solid at depth 1 → 2, seen
                        // liquid 3, depth 2 → 4, depth 3 → 6, depth 4 → 8, enclosed liquid 9.
                        layer = seen ? 3L : 9L;
                    } else {
                        // Also drops solids the depth search never reached, whose depth is still
                        // Integer.MAX_VALUE.
                        if (depth[cell] > 4) continue;
                        layer = 2L * depth[cell]; // open 0, solid by its distance to open space
                    }
                    // At most 12² + 8² + 12² = 352, and cell indices stay below 9375, so both fit
                    // in 24 bits and the fields of the packed key never overlap.
                    long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    // Sorting these longs orders by rank, then distance, then cell index; for
                    // example, a depth-1 solid at (1,0,0) gets 2<<48 | 1<<24 | cell.
                    sorted[count++] = layer << 48 | distance << 24 | cell;
                }
            }
        }
        Arrays.sort(sorted, 0, count);

        int kept = Math.min(count, MAX_BLOCKS);
        List<String> usedPalette = new ArrayList<String>();
        // Maps a global state index to its index in usedPalette, or -1 until first used, so the
        // palette holds only kept states in the order the sorted blocks first use them.
        int[] localIndex = new int[states.size()];
        Arrays.fill(localIndex, -1);
        int[][] tuples = new int[kept][];
        for (int i = 0; i < kept; i++) {
            // The low 24 bits hold the cell index.
            int cell = (int) (sorted[i] & 0xFFFFFFL);
            int state = scan[cell];
            if (localIndex[state] < 0) {
                localIndex[state] = usedPalette.size();
                usedPalette.add(states.get(state));
            }
            tuples[i] = new int[] { dxOf(cell), dyOf(cell), dzOf(cell), localIndex[state] };
        }
        return new Surroundings(normalizeYaw(yaw), Collections.unmodifiableList(usedPalette), tuples);
    }

    /**
     * Liquid right at the origin is always seen. Elsewhere it is seen when a direct neighbour
     * inside the box is air or a non-liquid block.
     */
    private static boolean isSeen(int[] scan, boolean[] liquid, int dx, int dy, int dz) {
        // The column -1..1 horizontally and -1..2 vertically around the origin counts as the
        // origin, so liquid there always takes the seen rank.
        if (dx >= -1 && dx <= 1 && dz >= -1 && dz <= 1 && dy >= -1 && dy <= 2) return true;
        return meetsNonLiquid(scan, liquid, dx - 1, dy, dz) || meetsNonLiquid(scan, liquid, dx + 1, dy, dz)
                || meetsNonLiquid(scan, liquid, dx, dy - 1, dz) || meetsNonLiquid(scan, liquid, dx, dy + 1, dz)
                || meetsNonLiquid(scan, liquid, dx, dy, dz - 1) || meetsNonLiquid(scan, liquid, dx, dy, dz + 1);
    }

    private static boolean meetsNonLiquid(int[] scan, boolean[] liquid, int dx, int dy, int dz) {
        // Neighbours outside the box never make a liquid seen, so liquid on the box edge depends
        // only on its inner neighbours.
        if (dx < MIN_DX || dx > MAX_DX || dy < MIN_DY || dy > MAX_DY || dz < MIN_DZ || dz > MAX_DZ) return false;
        int state = scan[cellOf(dx, dy, dz)];
        return state == AIR || state >= 0 && !liquid[state];
    }

    /** Breadth-first distance from open space, followed up to 4 steps. */
    private static int[] depths(int[] scan, boolean[] open) {
        int[] depth = new int[scan.length];
        Arrays.fill(depth, Integer.MAX_VALUE);
        int[] queue = new int[scan.length];
        int head = 0, tail = 0;
        for (int cell = 0; cell < scan.length; cell++) {
            if (scan[cell] == AIR || scan[cell] >= 0 && open[scan[cell]]) {
                depth[cell] = 0;
                queue[tail++] = cell;
            }
        }
        while (head < tail) {
            int cell = queue[head++];
            int next = depth[cell] + 1;
            // Cells at depth 4 are not expanded, so reachable depths are 0 to 4 and all others
            // keep Integer.MAX_VALUE.
            if (next > 4) continue;
            int dx = dxOf(cell), dy = dyOf(cell), dz = dzOf(cell);
            tail = visit(scan, depth, queue, tail, dx - 1, dy, dz, next);
            tail = visit(scan, depth, queue, tail, dx + 1, dy, dz, next);
            tail = visit(scan, depth, queue, tail, dx, dy - 1, dz, next);
            tail = visit(scan, depth, queue, tail, dx, dy + 1, dz, next);
            tail = visit(scan, depth, queue, tail, dx, dy, dz - 1, next);
            tail = visit(scan, depth, queue, tail, dx, dy, dz + 1, next);
        }
        return depth;
    }

    private static int visit(int[] scan, int[] depth, int[] queue, int tail, int dx, int dy, int dz, int next) {
        if (dx < MIN_DX || dx > MAX_DX || dy < MIN_DY || dy > MAX_DY || dz < MIN_DZ || dz > MAX_DZ) return tail;
        int cell = cellOf(dx, dy, dz);
        // Only palette cells take a depth; air is already 0, and NOT_LOADED cells are never
        // entered, so the search does not pass through unloaded chunks.
        if (scan[cell] >= 0 && depth[cell] > next) {
            depth[cell] = next;
            queue[tail++] = cell;
        }
        return tail;
    }

    /**
     * Layout is dx-major, then dz, with dy varying fastest; the origin maps to ((12 × 25) + 12) ×
     * 15 + 6 = 4686, and dxOf, dyOf and dzOf invert it back to (0, 0, 0).
     */
    private static int cellOf(int dx, int dy, int dz) {
        return ((dx - MIN_DX) * SIZE_Z + (dz - MIN_DZ)) * SIZE_Y + (dy - MIN_DY);
    }

    private static int dyOf(int cell) { return cell % SIZE_Y + MIN_DY; }

    private static int dzOf(int cell) { return cell / SIZE_Y % SIZE_Z + MIN_DZ; }

    private static int dxOf(int cell) { return cell / (SIZE_Y * SIZE_Z) + MIN_DX; }

    /** Normalized to [-180,180) and rounded to 0.1°; NaN and infinity give 0. */
    static double normalizeYaw(double yaw) {
        if (Double.isNaN(yaw) || Double.isInfinite(yaw)) return 0;
        double value = yaw % 360D;
        if (value >= 180D) value -= 360D;
        else if (value < -180D) value += 360D;
        double snapped = Math.round(value * 10D) / 10D;
        if (snapped >= 180D) snapped -= 360D;
        return snapped == 0D ? 0D : snapped;
    }

    /** Canonical state string: {@code id} or {@code id[k=v,...]} with properties sorted by name. */
    public static String state(String id, String[] propertyNames, String[] propertyValues) {
        // Null or empty properties give the bare id with no brackets.
        if (propertyNames == null || propertyNames.length == 0) return id;
        Integer[] order = new Integer[propertyNames.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        final String[] names = propertyNames;
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer left, Integer right) {
                return names[left.intValue()].compareTo(names[right.intValue()]);
            }
        });
        StringBuilder sb = new StringBuilder(id).append('[');
        for (int i = 0; i < order.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(propertyNames[order[i].intValue()]).append('=').append(propertyValues[order[i].intValue()]);
        }
        return sb.append(']').toString();
    }

    /** Legacy int-data blocks carry exactly one state property: {@code legacy_data}. */
    public static String legacyState(String id, int data) {
        // Uses the same id[k=v] shape as state, so legacy and modern states share one palette
        // format.
        return id + "[legacy_data=" + data + "]";
    }

    public double getYaw() { return yaw; }

    public List<String> getPalette() { return palette; }

    /**
     * Returns the internal array itself, so changes by the caller show up in later toJson output.
     */
    public int[][] getBlocks() { return blocks; }

    public SceneFigures getFigures() { return figures; }

    /**
     * JSON form: {@code v, yaw, palette, blocks}, followed by the figures when present.
     */
    public String toJson() {
        // Initial capacity is only an estimate from the block and palette counts; the builder
        // grows if needed.
        StringBuilder sb = new StringBuilder(32 + blocks.length * 16 + palette.size() * 40);
        // StringBuilder.append(double) writes the yaw in Double.toString form, for example -45.5.
        sb.append("{\"v\":1,\"yaw\":").append(yaw).append(",\"palette\":[");
        for (int i = 0; i < palette.size(); i++) {
            if (i > 0) sb.append(',');
            SceneJson.appendString(sb, palette.get(i));
        }
        sb.append("],\"blocks\":[");
        for (int i = 0; i < blocks.length; i++) {
            if (i > 0) sb.append(',');
            int[] b = blocks[i];
            // Each tuple is written as a four-number array, [dx,dy,dz,paletteIndex], in ranked
            // order.
            sb.append('[').append(b[0]).append(',').append(b[1]).append(',').append(b[2]).append(',').append(b[3]).append(']');
        }
        sb.append(']');
        // Anything the figures write goes before the closing brace, inside the root object.
        if (figures != null) figures.appendJson(sb);
        return sb.append('}').toString();
    }
}
