// Stand-in for the Bukkit API (Minecraft server): a filled map item's meta, naming its map.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    MapView getMapView();
    void setMapView(MapView map);
}
