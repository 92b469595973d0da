/*
 * Describes the capturing player's own pose, pitch and equipment for the scene JSON; the static
 * helpers turn engine values into the wire strings callers pass in.
 */
package eu.mc.sync.logic.services.scene;

import java.util.Locale;

/**
 * The capturing player's own pose, pitch and equipment.
 */
public final class SceneSelf {

    private final String pose;
    private final double pitch;
    private final SceneEquipment equipment;

    public SceneSelf(String pose, double pitch, SceneEquipment equipment) {
        // An empty pose is stored as null, so appendJson leaves the key out.
        this.pose = pose == null || pose.isEmpty() ? null : pose;
        this.pitch = pitch;
        this.equipment = equipment;
    }

    /**
     * The wire name for an engine pose enum name: lower case, with
     * {@code sneaking} reported as {@code crouching}.
     */
    public static String pose(String enumName) {
        if (enumName == null || enumName.isEmpty()) {
            return null;
        }
        String name = enumName.toLowerCase(Locale.ROOT);
        // For example "SNEAKING" becomes "crouching" and "SWIMMING" becomes "swimming".
        return "sneaking".equals(name) ? "crouching" : name;
    }

    /**
     * The id in a resource key's text form {@code ResourceKey[registry / id]},
     * or null when the text has no such form or the id has no namespace.
     */
    public static String keyId(Object resourceKey) {
        if (resourceKey == null) {
            return null;
        }
        String text = resourceKey.toString();
        // The last " / " splits registry from id; the id runs from three characters past it to
        // just before the closing bracket, so "ResourceKey[minecraft:dimension /
        // minecraft:overworld]" gives "minecraft:overworld".
        int slash = text.lastIndexOf(" / ");
        if (!text.startsWith("ResourceKey[") || slash < 0 || !text.endsWith("]")) {
            return null;
        }
        String id = text.substring(slash + 3, text.length() - 1).trim();
        // An id with no colon, or one starting with a colon, is rejected, so a bare "overworld"
        // yields null.
        return id.indexOf(':') > 0 ? id : null;
    }

    void appendJson(StringBuilder out) {
        out.append('{');
        boolean any = false;
        if (pose != null) {
            out.append("\"pose\":");
            SceneJson.appendString(out, pose);
            any = true;
        }
        // The comma is needed only when a pose was written before the pitch, which is always
        // present.
        if (any) {
            out.append(',');
        }
        out.append("\"pitch\":").append(SceneJson.angle(pitch));
        SceneEquipment.appendField(out, equipment);
        out.append('}');
    }
}
