// Stand-in for the Bukkit API (Minecraft server): leather armour's dye colour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    void setColor(Color color);
}
