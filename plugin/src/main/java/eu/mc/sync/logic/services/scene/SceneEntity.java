/*
 * Holds one entity's type, position, yaw and pitch, plus optional details set through chained
 * setters that each return the same object. appendJson writes type, the place relative to the
 * origin and the pitch. It then writes the optional fields in a fixed order. Fields whose setter
 * was never called stay null, and where the code checks for this they are left out.
 */
package eu.mc.sync.logic.services.scene;

/** An entity in a scene, written as JSON relative to an origin. */
public final class SceneEntity extends SceneFigure {

    private final String type;

    private final double pitch;
    private String facing;
    private String item;
    private Integer itemRotation;
    private String variant;
    private SceneEquipment equipment;
    private Boolean small;
    private Boolean showArms;
    private String block;
    private String text;
    // Stretch per axis; null when unset, and then no field is written.
    private double[] scale;

    /** Number of identical entities; written only above one. */
    private int count = 1;

    public SceneEntity(String type, double x, double y, double z, double yaw, double pitch) {
        super(x, y, z, yaw);
        this.type = type;
        this.pitch = pitch;
    }

    public SceneEntity facing(String facing) {
        this.facing = facing;
        return this;
    }

    /** The item the entity shows. */
    public SceneEntity item(String item) {
        this.item = item;
        return this;
    }

    /** The 45-degree turn steps of a shown item, kept in 0..7. */
    public SceneEntity itemRotation(int rotation) {
        // Java's % keeps the sign, so the added 8 and the second % also map negatives: -1 gives 7
        // and 10 gives 2.
        this.itemRotation = ((rotation % 8) + 8) % 8;
        return this;
    }

    public SceneEntity variant(String variant) {
        this.variant = variant;
        return this;
    }

    /** What the entity wears and holds. */
    public SceneEntity equipment(SceneEquipment equipment) {
        this.equipment = equipment;
        return this;
    }

    /**
     * Both flags are set together, which lets appendJson test only small before it also writes
     * showArms.
     */
    public SceneEntity armorStand(boolean small, boolean showArms) {
        this.small = small;
        this.showArms = showArms;
        return this;
    }

    /** The block the entity shows. */
    public SceneEntity block(String block) {
        this.block = block;
        return this;
    }

    public SceneEntity text(String text) {
        this.text = text;
        return this;
    }

    /**
     * No bound is checked. Zero or a negative value is stored as given and, like one, is never
     * written.
     */
    public SceneEntity count(int count) {
        this.count = count;
        return this;
    }

    /** The stretch the entity is drawn with, per axis. */
    public SceneEntity scale(double x, double y, double z) {
        this.scale = new double[] {x, y, z};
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
        // appendPlace writes no leading comma, so one is appended just before it.
        appendPlace(out, originX, originY, originZ);
        out.append(",\"pitch\":").append(SceneJson.angle(pitch));
        SceneJson.appendField(out, "facing", facing);
        SceneJson.appendField(out, "item", item);
        if (count > 1) out.append(",\"count\":").append(count);
        if (itemRotation != null) out.append(",\"itemRotation\":").append(itemRotation.intValue());
        SceneJson.appendField(out, "variant", variant);
        SceneEquipment.appendField(out, equipment);
        if (small != null) {
            out.append(",\"small\":").append(small.booleanValue())
                    .append(",\"showArms\":").append(showArms.booleanValue());
        }
        SceneJson.appendField(out, "block", block);
        SceneJson.appendField(out, "text", text);
        // Written as a three-number array in x, y, z order.
        if (scale != null) {
            out.append(",\"scale\":[").append(SceneJson.scale(scale[0])).append(',')
                    .append(SceneJson.scale(scale[1])).append(',').append(SceneJson.scale(scale[2]))
                    .append(']');
        }
        out.append('}');
    }
}
