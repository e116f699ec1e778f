package ai.resourcepack.addons.paintball;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The one seam between the plugin and the engine: every piece of content lives
 * in the {@code paintball} namespace, so asking for an item, an icon or a sound
 * is the same call - namespace plus path.
 *
 * <p>{@link #item} warns once per missing path and hands out paper instead.
 */
public final class Content {

    public static final String NS = "paintball";

    private final RPEnginePlugin engine;

    public Content(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public RPEnginePlugin engine() {
        return engine;
    }

    public static ContentId id(String path) {
        // Throws if the path doesn't make a valid id, so callers must pass a well-formed path.
        return ContentId.parse(NS + ":" + path).orElseThrow();
    }

    // === Items ================================================================

    private final Set<String> missing = ConcurrentHashMap.newKeySet();

    /** A fresh stack from the engine, or paper if the item isn't there. */
    public ItemStack item(String path) {
        // The engine creates a new stack on every call, so callers may change it freely.
        return engine.items().create(id(path)).orElseGet(() -> {
            // The set's add is true only the first time, so each missing path is logged once, not
            // on every call.
            if (missing.add(path)) {
                Bukkit.getLogger().warning("[RPEPaintball] RP Engine has no item "
                        + NS + ":" + path + ". Is the paintball content installed "
                        + "(plugins/RPEngine/content/" + NS + ") and loaded (/rp reload)?");
            }
            // Callers never get null; a missing item still gives them something to place in an
            // inventory.
            return new ItemStack(Material.PAPER);
        });
    }

    /**
     * A null stack is false without asking the engine.
     */
    public boolean is(ItemStack stack, String path) {
        return stack != null && engine.items().is(stack, id(path));
    }

    /** The paintball path held in this stack, or null. */
    public String idOf(ItemStack stack) {
        // Null, air, and items from any other namespace all give null.
        if (stack == null || stack.getType().isAir()) return null;
        return engine.items().idOf(stack)
                .filter(key -> key.namespace().equals(NS))
                .map(ContentId::path)
                .orElse(null);
    }

    // === Icons ================================================================

    /** The HUD glyph. Takes the fallback because the sprite may be absent. */
    public String icon(String path, String fallback) {
        return engine.icons().character(id(path)).orElse(fallback);
    }

    // === Sounds ===============================================================

    /** Plays our cue, or the vanilla one if the engine didn't play it. */
    public void sound(Location at, String path, float volume, float pitch, Sound fallback) {
        // A false from the engine means it didn't play the cue; a null fallback then leaves
        // silence.
        if (!engine.sounds().playAt(at, id(path), volume, pitch) && fallback != null) {
            // The vanilla sound plays at the location for everyone in hearing range.
            at.getWorld().playSound(at, fallback, SoundCategory.PLAYERS, volume, pitch);
        }
    }

    public void sound(Player to, String path, float volume, float pitch, Sound fallback) {
        if (!engine.sounds().play(to, id(path), volume, pitch) && fallback != null) {
            // This fallback plays only for this player.
            to.playSound(to.getLocation(), fallback, SoundCategory.PLAYERS, volume, pitch);
        }
    }
}
