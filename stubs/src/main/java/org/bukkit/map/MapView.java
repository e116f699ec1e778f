// Stand-in for the Bukkit API (Minecraft server): a map (its id and the renderers that draw it).
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class MapView {
    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final MapCanvas canvas = new MapCanvas(this);
    private boolean trackingPosition = true, unlimitedTracking;

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() { return id; }
    public World getWorld() { return world; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    public void addRenderer(MapRenderer renderer) { if (!renderers.contains(renderer)) renderers.add(renderer); }
    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
    public boolean isTrackingPosition() { return trackingPosition; }
    public void setTrackingPosition(boolean tracking) { this.trackingPosition = tracking; }
    public boolean isUnlimitedTracking() { return unlimitedTracking; }
    public void setUnlimitedTracking(boolean unlimited) { this.unlimitedTracking = unlimited; }

    /** What the server does before it sends the map to a player who sees it: each renderer draws on the canvas. */
    public MapCanvas render(Player player) {
        for (MapRenderer r : getRenderers()) r.render(this, canvas, player);
        return canvas;
    }
}
