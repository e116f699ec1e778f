// Stand-in for the Bukkit API (Minecraft server): an RGB colour with alpha.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int alpha, red, green, blue;

    /**
     * Out-of-range parts are masked to their low byte here; Bukkit's factories throw
     * IllegalArgumentException instead.
     */
    private Color(int alpha, int red, int green, int blue) {
        this.alpha = alpha & 0xFF;
        this.red = red & 0xFF;
        this.green = green & 0xFF;
        this.blue = blue & 0xFF;
    }

    public static Color fromRGB(int rgb) { return new Color(255, rgb >> 16, rgb >> 8, rgb); }

    public static Color fromRGB(int red, int green, int blue) { return new Color(255, red, green, blue); }

    public static Color fromARGB(int alpha, int red, int green, int blue) { return new Color(alpha, red, green, blue); }

    public int asRGB() { return red << 16 | green << 8 | blue; }

    @Override public boolean equals(Object o) {
        return o instanceof Color c && c.alpha == alpha && c.asRGB() == asRGB();
    }

    @Override public int hashCode() { return alpha << 24 | asRGB(); }
}
