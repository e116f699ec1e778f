package ai.resourcepack.addons.paintball.team;

import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.format.TextColor;

/**
 * A player's marker skin, with its display name, colour and item model ids.
 */
public enum Skin {
    /**
     * The rgb colours the skin's display name.
     */
    EMBER("Ember", 0xFF4655),
    TIDE("Tide", 0x2E9BFF),
    TOXIC("Toxic", 0x7CFF4F),
    SUNSET("Sunset", 0xFF8A3D),
    GOLD("Gold", 0xFFC94A),
    VIOLET("Violet", 0xA45CFF),
    BUBBLEGUM("Bubblegum", 0xFF5CC8),
    FROST("Frost", 0x3DE0E0);

    private final String display;
    private final int rgb;

    Skin(String display, int rgb) {
        this.display = display;
        this.rgb = rgb;
    }

    public String display() { return display; }

    public TextColor color() { return TextColor.color(rgb); }

    /** The item id of this skin's marker: {@code marker_<skin>}. */
    public String item() { return "marker_" + name().toLowerCase(); }

    /** The item id used while aiming: {@code marker_<skin>_aim}. */
    public String aimedItem() { return item() + "_aim"; }

    public static Skin parse(String s) {
        // Null or unknown names fall back to EMBER, so this never returns null.
        if (s == null) return EMBER;
        // Matches the constant name in any case but does not trim whitespace.
        for (Skin k : values()) if (k.name().equalsIgnoreCase(s)) return k;
        return EMBER;
    }
}
