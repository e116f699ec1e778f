// Stand-in for the Bukkit API (Minecraft server): draws a map's picture onto its canvas.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    /** Contextual renderers draw for each player apart; the stand-in draws whenever a player is shown the map. */
    public MapRenderer(boolean contextual) {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
