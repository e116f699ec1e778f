// Stand-in for the Bukkit API (Minecraft server): something with a dye colour (sheep).
package org.bukkit.material;

import org.bukkit.DyeColor;

public interface Colorable {
    void setColor(DyeColor color);
}
