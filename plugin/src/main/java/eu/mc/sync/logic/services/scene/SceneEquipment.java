/*
 * Holds at most one item per fixed slot and writes the filled slots as a JSON object keyed by slot
 * name. The order of SLOTS, not the order of put calls, decides the output order, so boots put
 * before the helmet still come after it.
 */
package eu.mc.sync.logic.services.scene;

/** What a figure wears and holds, by slot. */
public final class SceneEquipment {

    public static final String HELMET = "helmet";

    public static final String CHESTPLATE = "chestplate";

    public static final String LEGGINGS = "leggings";

    public static final String BOOTS = "boots";

    public static final String MAINHAND = "mainhand";

    public static final String OFFHAND = "offhand";

    private static final String[] SLOTS = {HELMET, CHESTPLATE, LEGGINGS, BOOTS, MAINHAND, OFFHAND};

    private final SceneItem[] items = new SceneItem[SLOTS.length];

    public SceneEquipment put(String slot, SceneItem item) {
        // A null item, or one with a null or empty id, is ignored and leaves any earlier item in
        // that slot. An unknown slot name matches nothing and is dropped silently.
        if (item == null || item.getItem() == null || item.getItem().isEmpty()) return this;
        for (int i = 0; i < SLOTS.length; i++) {
            if (SLOTS[i].equals(slot)) items[i] = item;
        }
        return this;
    }

    boolean isEmpty() {
        for (SceneItem item : items) {
            if (item != null) return false;
        }
        return true;
    }

    void appendJson(StringBuilder out) {
        out.append('{');
        boolean first = true;
        for (int i = 0; i < SLOTS.length; i++) {
            if (items[i] == null) continue;
            // The comma goes before every written entry except the first, so skipped empty slots
            // leave no stray commas.
            if (!first) out.append(',');
            first = false;
            out.append('"').append(SLOTS[i]).append("\":");
            items[i].appendJson(out);
        }
        out.append('}');
    }

    /** Appends the field, or nothing when there is nothing to show. */
    static void appendField(StringBuilder out, SceneEquipment equipment) {
        if (equipment == null || equipment.isEmpty()) return;
        out.append(",\"equipment\":");
        equipment.appendJson(out);
    }
}
