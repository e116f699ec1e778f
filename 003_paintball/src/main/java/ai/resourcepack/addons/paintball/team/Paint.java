/*
 * Lists the paint colours a player can wear. Each colour carries a display name, a main and a
 * light RGB value, and a marker Skin. It also gives these as Adventure text colours and Bukkit
 * colours, and parses them from text.
 */
package ai.resourcepack.addons.paintball.team;

import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.format.TextColor;

import java.util.Locale;

import org.bukkit.Color;

/**
 * Paint colours, one per entrant in FFA; each comes with a main colour, a light tone and a marker skin.
 */
public enum Paint {
    RED("Red", 0xFF4655, 0xFF8A93, Skin.EMBER),
    BLUE("Blue", 0x2E9BFF, 0x8CC8FF, Skin.TIDE),
    GREEN("Green", 0x5BE37D, 0xA4F2B6, Skin.TOXIC),
    ORANGE("Orange", 0xFF8A3D, 0xFFB98A, Skin.SUNSET),
    YELLOW("Yellow", 0xFFD23F, 0xFFE58C, Skin.GOLD),
    PURPLE("Purple", 0xA45CFF, 0xCBA3FF, Skin.VIOLET),
    PINK("Pink", 0xFF5CC8, 0xFFA3E0, Skin.BUBBLEGUM),
    CYAN("Cyan", 0x3DE0E0, 0x9AF0F0, Skin.FROST);

    private final String display;
    private final int rgb, lightRgb;
    private final Skin skin;

    Paint(String display, int rgb, int lightRgb, Skin skin) {
        this.display = display;
        this.rgb = rgb;
        this.lightRgb = lightRgb;
        this.skin = skin;
    }

    public String display() { return display; }

    /**
     * The constant name in lower case, for example "purple", which parse() matches against.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    public TextColor color() { return TextColor.color(rgb); }

    public TextColor light() { return TextColor.color(lightRgb); }

    public Color bukkitColor() { return Color.fromRGB(rgb); }

    public Skin skin() { return skin; }

    public static Paint parse(String s) {
        if (s == null) return null;
        // Input is trimmed and matched ignoring case, so " Cyan " gives CYAN; null or any other
        // text gives null.
        for (Paint p : values()) if (p.id().equalsIgnoreCase(s.trim())) return p;
        return null;
    }
}
