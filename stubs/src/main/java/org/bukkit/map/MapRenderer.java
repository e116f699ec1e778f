// Stand-in for the Bukkit API (Minecraft server): draws a map's picture onto its canvas.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    public MapRenderer() {
        this(false);
    }

    /** Contextual renderers draw for each player apart. */
    public MapRenderer(boolean contextual) {
        this.contextual = contextual;
    }

    public final boolean isContextual() { return contextual; }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
