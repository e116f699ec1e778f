/*
 * Defines the two sides of a team match. Each side carries a display name, a main and a light
 * colour, a concrete block and a boss bar colour. Team modes get their paint from here, with Red
 * in red paint and Blue in blue. other() gives the opposing side.
 */
package ai.resourcepack.addons.paintball.team;

import ai.resourcepack.addons.paintball.libs.kyori.adventure.bossbar.BossBar;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.format.TextColor;

import org.bukkit.Color;
import org.bukkit.Material;

/** The two sides of a team match. */
public enum Team {
    RED("Red", 0xFF4655, 0xFF8A93, Material.RED_CONCRETE, BossBar.Color.RED),
    BLUE("Blue", 0x2E9BFF, 0x8CC8FF, Material.BLUE_CONCRETE, BossBar.Color.BLUE);

    private final String display;
    private final int rgb, lightRgb;
    private final Material block;
    private final BossBar.Color bar;

    Team(String display, int rgb, int lightRgb, Material block, BossBar.Color bar) {
        this.display = display;
        this.rgb = rgb;
        this.lightRgb = lightRgb;
        this.block = block;
        this.bar = bar;
    }

    public String display() { return display; }

    public String id() { return name().toLowerCase(); }

    public TextColor color() { return TextColor.color(rgb); }

    public TextColor light() { return TextColor.color(lightRgb); }

    public Color bukkitColor() { return Color.fromRGB(rgb); }

    public Material block() { return block; }

    public BossBar.Color bar() { return bar; }

    /** Team-mode pairing: Red fights in red paint, Blue in blue. */
    public Paint paint() { return this == RED ? Paint.RED : Paint.BLUE; }

    /**
     * With only two constants, the opposite side is whichever one this is not.
     */
    public Team other() { return this == RED ? BLUE : RED; }

    public static Team parse(String s) {
        if (s == null) return null;
        // The full name and its first letter are both accepted in any case; null or any other text
        // gives null.
        return switch (s.toLowerCase()) {
            case "red", "r" -> RED;
            case "blue", "b" -> BLUE;
            default -> null;
        };
    }
}
