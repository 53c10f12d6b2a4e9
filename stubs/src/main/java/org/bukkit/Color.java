// Stand-in for org.bukkit.Color (not the real Bukkit API): an RGB colour, as leather armour is dyed.
package org.bukkit;

public final class Color {

    public static final Color RED = fromRGB(0xFF0000);
    public static final Color BLUE = fromRGB(0x0000FF);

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
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
