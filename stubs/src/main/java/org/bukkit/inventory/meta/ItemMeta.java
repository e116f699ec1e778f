// Stand-in for the Bukkit API (Minecraft server): an item's name, lore, model data and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    ItemMeta clone();
}
