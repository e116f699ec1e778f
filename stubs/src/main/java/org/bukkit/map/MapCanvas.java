// Stand-in for the Bukkit API (Minecraft server): a map's 128 x 128 picture of map colour ids.
package org.bukkit.map;

public class MapCanvas {
    private final byte[] pixels = new byte[128 * 128];

    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
    }

    public byte getPixel(int x, int y) { return pixels[y * 128 + x]; }
}
