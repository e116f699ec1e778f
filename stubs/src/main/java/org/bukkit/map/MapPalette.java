// Stand-in for the Bukkit API (Minecraft server): the map colour table. Ids 0-3 are transparent; id 4b+s is
// base colour b (1-61) in shade s. The stand-in's base colours are its own, spread round the colour wheel.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    /** Brightness of the four shades, out of 255. */
    private static final int[] SHADES = {180, 220, 255, 135};
    private static final Color[] COLORS = new Color[62 * 4];

    static {
        for (int i = 0; i < 4; i++) COLORS[i] = new Color(0, 0, 0, 0);
        for (int base = 1; base < 62; base++) {
            int rgb = Color.HSBtoRGB((base * 37 % 61) / 61f, 0.35f + 0.5f * (base % 3) / 2f, 1f - 0.15f * (base % 4) / 3f);
            for (int s = 0; s < 4; s++) {
                int r = (rgb >> 16 & 255) * SHADES[s] / 255, g = (rgb >> 8 & 255) * SHADES[s] / 255, b = (rgb & 255) * SHADES[s] / 255;
                COLORS[base * 4 + s] = new Color(r, g, b);
            }
        }
    }

    private MapPalette() {
    }

    /** The colour of a map colour id; ids past the table throw, as the server's do. */
    public static Color getColor(byte index) {
        return COLORS[index & 0xFF];
    }
}
