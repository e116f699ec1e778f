// Stand-in for the Bukkit API (Minecraft server): block data that faces a way.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional {
    void setFacing(BlockFace face);
}
