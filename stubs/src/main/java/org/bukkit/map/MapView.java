// Stand-in for the Bukkit API (Minecraft server): a map (its id and the renderers that draw it).
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final MapCanvas canvas = new MapCanvas();

    public MapView(int id) {
        this.id = id;
    }

    public int getId() { return id; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    public void addRenderer(MapRenderer renderer) { if (!renderers.contains(renderer)) renderers.add(renderer); }
    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
    /** Accepted; the stand-in draws no cursors. */
    public void setTrackingPosition(boolean tracking) { }
    public void setUnlimitedTracking(boolean unlimited) { }

    /** What the server does before it sends the map to a player who sees it: each renderer draws on the canvas. */
    public MapCanvas render(Player player) {
        for (MapRenderer r : getRenderers()) r.render(this, canvas, player);
        return canvas;
    }
}
