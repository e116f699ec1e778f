// Stand-in for the Bukkit API (Minecraft server): a display entity (item, text or block shown in the world).
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Display extends Entity {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private Color glowColor;
    private float viewRange = 1.0f;
    private int interpolationDuration, interpolationDelay, teleportDuration;

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    public void setGlowColorOverride(Color color) { this.glowColor = color; }
    public void setViewRange(float range) { this.viewRange = range; }
    public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
    public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    public void setTeleportDuration(int ticks) { this.teleportDuration = ticks; }

    public enum Billboard {
        /**
         * Bukkit also has VERTICAL and HORIZONTAL.
         */
        FIXED, CENTER
    }

    /**
     * There is no check that the light levels lie in 0 to 15, which Bukkit's Brightness enforces.
     */
    public record Brightness(int blockLight, int skyLight) {
    }
}
