// Stand-in for the Bukkit API class org.bukkit.Color: an RGB colour.
package org.bukkit;

/**
 * An RGB colour, as leather armour carries it.
 */
public final class Color {

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public static Color fromRGB(int rgb) {
        return new Color(rgb);
    }

    public int asRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }
}
