// Stand-in for RP Engine: HUD overlays (content/<ns>/overlays/*.yml) with per-player values; what is shown is printed.
package ai.resourcepack.engine.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

import ai.resourcepack.engine.RPEnginePlugin;
import standin.Out;

public final class Overlays {
    private final RPEnginePlugin engine;
    private final Map<UUID, Map<String, String>> values = new HashMap<>();
    private final Map<UUID, java.util.Set<String>> shown = new HashMap<>();

    public Overlays(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public Iterable<ContentId> ids() { return engine.definitions("overlays").keySet(); }

    /** Sets a value the player's overlays show; null clears it. */
    public void set(Player player, String key, String value) {
        Map<String, String> mine = values.computeIfAbsent(player.getUniqueId(), k -> new LinkedHashMap<>());
        String was = value == null ? mine.remove(key) : mine.put(key, value);
        // A blank value where there was none shows nothing new.
        if (value != null && !Objects.equals(was, value) && !(was == null && value.isEmpty())) Out.print(player.getName() + "> overlay value: " + key + " = " + Out.plain(value));
    }

    public void show(Player player, String id) {
        if (shown.computeIfAbsent(player.getUniqueId(), k -> new java.util.HashSet<>()).add(id)) {
            Out.print(player.getName() + "> overlay: " + id + " shown");
        }
    }

    public boolean isShowing(Player player, ContentId id) {
        return shown.getOrDefault(player.getUniqueId(), java.util.Set.of()).contains(id.toString());
    }

    public void hide(Player player, String id) {
        if (shown.getOrDefault(player.getUniqueId(), new java.util.HashSet<>()).remove(id)) {
            Out.print(player.getName() + "> overlay: " + id + " hidden");
        }
    }

    /** A shift of the given pixels in the overlay font (printed as one space per 4 pixels to the right). */
    public String space(int px) {
        return " ".repeat(Math.max(0, px / 4));
    }

    /** The width of a text in the overlay font, in pixels. */
    public int width(String text) {
        return text == null ? 0 : Out.plain(text).length() * 6;
    }
}
