package ai.resourcepack.addons.paintball.content;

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
 * Every reference the pack makes to a piece of content — an item, an icon glyph, a sound.
 *
 * <p>Ids live in the {@link #NS} namespace. If the definitions are missing, {@link #item(String)}
 * falls back to a plain stack and says so once in the log, but the game still runs; icons and
 * sounds fall back to what the caller passes.
 */
public final class Content {

    /** The namespace the bundled content uses. */
    public static final String NS = "paintball";

    private final RPEnginePlugin engine;

    public Content(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public RPEnginePlugin engine() {
        return engine;
    }

    // -------------------------------------------------------------------------------------------
    // Ids
    // -------------------------------------------------------------------------------------------

    public static ContentId id(String path) {
        // A path that does not parse throws here instead of falling back. Only the item, icon and
        // sound lookups have fallbacks.
        return ContentId.parse(NS + ":" + path).orElseThrow();
    }

    // -------------------------------------------------------------------------------------------
    // Items
    // -------------------------------------------------------------------------------------------

    private final Set<String> missing = ConcurrentHashMap.newKeySet();

    /**
     * The stack a content piece stands for. When the engine doesn't know the id, answer with
     * paper and say so once per path.
     */
    public ItemStack item(String path) {
        return engine.items().create(id(path)).orElseGet(() -> {
            // The set's add() returns true only the first time a path is seen, so each missing
            // path is logged once, even when calls overlap.
            if (missing.add(path)) {
                Bukkit.getLogger().warning("[RPEPaintball] RP Engine has no item " + NS + ":" + path
                        + ". Is the paintball content installed (plugins/RPEngine/content/paintball) and loaded (/rp reload)?");
            }
            // Each call hands out a new paper stack.
            return new ItemStack(Material.PAPER);
        });
    }

    /** Whether a stack is a given content piece. */
    public boolean is(ItemStack stack, String path) {
        // A null stack answers false without asking the engine.
        return stack != null && engine.items().is(stack, id(path));
    }

    /** The id of a paintball-namespaced stack, {@code null} for other items and for nothing. */
    public String idOf(ItemStack stack) {
        // Null and air return null before the engine is asked. Ids in other namespaces also give
        // null, and a match is returned as its path alone, without "paintball:".
        if (stack == null || stack.getType().isAir()) return null;
        return engine.items().idOf(stack)
                .filter(id -> id.namespace().equals(NS))
                .map(ContentId::path)
                .orElse(null);
    }

    // -------------------------------------------------------------------------------------------
    // Icons
    // -------------------------------------------------------------------------------------------

    /** The character an icon draws as, or {@code fallback} when the engine has none. */
    public String icon(String path, String fallback) {
        return engine.icons().character(id(path)).orElse(fallback);
    }

    // -------------------------------------------------------------------------------------------
    // Sounds
    // -------------------------------------------------------------------------------------------

    /** Play a world effect. Without a definition, the fallback sound plays instead. */
    public void sound(Location at, String path, float volume, float pitch, Sound fallback) {
        // The fallback plays only when the engine reports it played nothing. A null fallback means
        // silence. The fallback is heard by everyone near the spot, in the players category.
        if (!engine.sounds().playAt(at, id(path), volume, pitch) && fallback != null) {
            at.getWorld().playSound(at, fallback, SoundCategory.PLAYERS, volume, pitch);
        }
    }

    /** Play a feedback sound to one player. */
    public void sound(Player to, String path, float volume, float pitch, Sound fallback) {
        // Only this player hears the fallback, at their own position.
        if (!engine.sounds().play(to, id(path), volume, pitch) && fallback != null) {
            to.playSound(to.getLocation(), fallback, SoundCategory.PLAYERS, volume, pitch);
        }
    }
}
