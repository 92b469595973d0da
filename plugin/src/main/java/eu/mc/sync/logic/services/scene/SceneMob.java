/*
 * Describes one mob for the scene JSON: its type, its place through the inherited appendPlace, and
 * an optional baby flag and equipment set by chained calls.
 */
package eu.mc.sync.logic.services.scene;

/**
 * A mob near the capture, identified by its entity type id such as
 * {@code minecraft:zombie}.
 */
public final class SceneMob extends SceneFigure {

    /**
     * select lists a mob only when isMob accepts this type, so a mob reported with the player type
     * or a scene-entity type is dropped.
     */
    private final String type;
    private boolean baby;
    private SceneEquipment equipment;

    public SceneMob(String type, double x, double y, double z, double yaw) {
        super(x, y, z, yaw);
        this.type = type;
    }

    public SceneMob baby(boolean baby) {
        this.baby = baby;
        return this;
    }

    public SceneMob equipment(SceneEquipment equipment) {
        this.equipment = equipment;
        return this;
    }

    String getType() {
        return type;
    }

    @Override
    void appendJson(StringBuilder out, int originX, int originY, int originZ) {
        out.append("{\"type\":");
        SceneJson.appendString(out, type);
        out.append(',');
        appendPlace(out, originX, originY, originZ);
        // Written only when true, so false and an absent key read the same.
        if (baby) {
            out.append(",\"baby\":true");
        }
        SceneEquipment.appendField(out, equipment);
        out.append('}');
    }
}
