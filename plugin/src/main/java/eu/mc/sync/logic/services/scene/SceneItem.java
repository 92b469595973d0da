/*
 * Describes one item stack for the scene JSON, with an optional hex color and armor trim set by
 * chained calls and written by appendJson.
 */
package eu.mc.sync.logic.services.scene;

/**
 * An item stack, with a color and an armor trim when it carries them.
 */
public final class SceneItem {

    private static final int RGB = 0xFFFFFF;

    private final String item;
    private String color;
    private String trimPattern;
    private String trimMaterial;

    public SceneItem(String item) {
        this.item = item;
    }

    /** Takes the color as a packed RGB value. */
    public SceneItem color(int rgb) {
        // Only the low 24 bits are kept, zero-padded to six lower-case hex digits, so 0xFF123456
        // becomes "#123456" and 255 becomes "#0000ff".
        this.color = String.format("#%06x", rgb & RGB);
        return this;
    }

    /**
     * Names the trim pattern and its material; the trim is kept only when both
     * are given.
     */
    public SceneItem trim(String pattern, String material) {
        // A call with either part null leaves any trim set earlier untouched.
        if (pattern == null || material == null) {
            return this;
        }
        this.trimPattern = pattern;
        this.trimMaterial = material;
        return this;
    }

    String getItem() {
        return item;
    }

    void appendJson(StringBuilder out) {
        out.append("{\"item\":");
        SceneJson.appendString(out, item);
        // Unset fields are omitted rather than written as null.
        SceneJson.appendField(out, "color", color);
        SceneJson.appendField(out, "trimPattern", trimPattern);
        SceneJson.appendField(out, "trimMaterial", trimMaterial);
        out.append('}');
    }
}
