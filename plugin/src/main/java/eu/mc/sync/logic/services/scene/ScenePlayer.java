/*
 * Describes another player for the scene JSON; name, UUID, place and the sneaking flag are always
 * written, and equipment only when it is set.
 */
package eu.mc.sync.logic.services.scene;

/**
 * Another player near the capture, with name, UUID, sneaking state and
 * equipment.
 */
public final class ScenePlayer extends SceneFigure {

    private final String name;
    private final String uuid;
    private boolean sneaking;
    private SceneEquipment equipment;

    public ScenePlayer(String name, String uuid, double x, double y, double z, double yaw) {
        super(x, y, z, yaw);
        this.name = name;
        this.uuid = uuid;
    }

    public ScenePlayer sneaking(boolean sneaking) {
        this.sneaking = sneaking;
        return this;
    }

    public ScenePlayer equipment(SceneEquipment equipment) {
        this.equipment = equipment;
        return this;
    }

    @Override
    void appendJson(StringBuilder out, int originX, int originY, int originZ) {
        out.append("{\"name\":");
        // A null name or UUID is written as an empty string, so both keys are always present and
        // appendString never receives null.
        SceneJson.appendString(out, name == null ? "" : name);
        out.append(",\"uuid\":");
        SceneJson.appendString(out, uuid == null ? "" : uuid);
        out.append(',');
        appendPlace(out, originX, originY, originZ);
        out.append(",\"sneaking\":").append(sneaking);
        SceneEquipment.appendField(out, equipment);
        out.append('}');
    }
}
