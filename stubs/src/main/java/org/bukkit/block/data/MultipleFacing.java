// Stand-in for the Bukkit API (Minecraft server): block data attached on several faces (vines, lichen).
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface MultipleFacing {
    boolean hasFace(BlockFace face);
}
