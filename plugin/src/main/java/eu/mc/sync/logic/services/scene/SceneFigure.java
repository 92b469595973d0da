/*
 * Base for figures placed in a scene. It keeps the absolute position and yaw, and appendPlace
 * writes them as JSON members offset by an integer origin, which subclasses wrap in their own
 * object.
 */
package eu.mc.sync.logic.services.scene;

/**
 * A figure placed in a scene, with a position and a yaw.
 *
 * <p>The position is written relative to an origin.
 */
public abstract class SceneFigure {

    final double x;
    final double y;
    final double z;
    final double yaw;

    SceneFigure(double x, double y, double z, double yaw) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    /** The figure as one JSON object. */
    abstract void appendJson(StringBuilder out, int originX, int originY, int originZ);

    /**
     * Writes no braces and no leading comma. With x 105.5 and originX 100, x is written through
     * SceneJson.position of 5.5.
     */
    final void appendPlace(StringBuilder out, int originX, int originY, int originZ) {
        out.append("\"x\":").append(SceneJson.position(x - originX))
                .append(",\"y\":").append(SceneJson.position(y - originY))
                .append(",\"z\":").append(SceneJson.position(z - originZ))
                .append(",\"yaw\":").append(Surroundings.normalizeYaw(yaw));
    }
}
