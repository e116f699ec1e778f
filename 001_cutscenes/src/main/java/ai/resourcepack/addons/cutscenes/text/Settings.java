/*
 * Reads every value once in the constructor, clamping numbers to fixed ranges and replacing
 * invalid choices with defaults after logging a warning. The getters then return these fixed
 * values, and none of them can fail.
 */
package ai.resourcepack.addons.cutscenes.text;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/** Settings read from the config. Hard caps are fixed in code. */
public final class Settings {

    /** Upper bounds for the area size on X, Y and Z. */
    public static final int[] HARD_MAX = {256, 128, 256};

    private final int[] maxSize;
    private final boolean editEnabled;
    private final String editUrl;
    private final String subtitleStyle;
    private final double lettersPerTick;
    private final int voiceEvery;
    private final int dialogPauseSeconds;
    private final Material wand;
    private final boolean updateCheck;

    /**
     * Each X, Y and Z size is clamped to between 1 and its HARD_MAX entry; for example, x = 500
     * becomes 256 and y = 0 becomes 1.
     */
    public Settings(FileConfiguration c, Logger log) {
        this.maxSize = new int[]{
            clamp(c.getInt("area.max-size.x", 128), 1, HARD_MAX[0]),
            clamp(c.getInt("area.max-size.y", 96), 1, HARD_MAX[1]),
            clamp(c.getInt("area.max-size.z", 128), 1, HARD_MAX[2])
        };
        this.editEnabled = c.getBoolean("edit.enabled", true);
        this.editUrl = c.getString("edit.url", "https://studio.editor.example");
        // The value is lower-cased first, so "Title" is accepted; any value other than actionbar
        // or title falls back to actionbar.
        String style = c.getString("subtitle-style", "actionbar").toLowerCase(Locale.ROOT);
        if (!style.equals("actionbar") && !style.equals("title")) {
            log.warning("subtitle-style: " + style + " is not actionbar or title. Using actionbar.");
            style = "actionbar";
        }
        this.subtitleStyle = style;
        // The floor of 0.1 keeps the reveal speed positive, so a configured 0 becomes 0.1.
        this.lettersPerTick = Math.max(0.1, c.getDouble("typewriter.letters-per-tick", 1.0));
        this.voiceEvery = Math.max(1, c.getInt("typewriter.voice-every", 2));
        // The timeout is at least 5 seconds; a configured 2 becomes 5.
        this.dialogPauseSeconds = Math.max(5, c.getInt("dialog-pause-timeout", 120));
        Material m = Material.matchMaterial(c.getString("wand.item", "blaze_rod"));
        // An unknown name, a block that is not an item, or air all fall back to a blaze rod.
        if (m == null || !m.isItem() || m.isAir()) {
            log.warning("wand.item is not an item. Using a blaze rod.");
            m = Material.BLAZE_ROD;
        }
        this.wand = m;
        this.updateCheck = c.getBoolean("update-check", true);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Returns a copy, so a caller that edits the array cannot change these settings.
     */
    public int[] maxSize() { return maxSize.clone(); }
    public boolean editEnabled() { return editEnabled; }
    public String editUrl() { return editUrl; }
    public String subtitleStyle() { return subtitleStyle; }
    public double lettersPerTick() { return lettersPerTick; }
    public int voiceEvery() { return voiceEvery; }
    public int dialogPauseSeconds() { return dialogPauseSeconds; }
    public Material wand() { return wand; }
    public boolean updateCheck() { return updateCheck; }
}
