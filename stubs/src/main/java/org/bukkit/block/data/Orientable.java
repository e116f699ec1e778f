// Stand-in for the Bukkit API (Minecraft server): block data lying along an axis (logs, pillars).
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable {
    Axis getAxis();
}
