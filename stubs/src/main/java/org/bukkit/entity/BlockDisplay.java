// Stand-in for the Bukkit API (Minecraft server): a display entity showing a block.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block = Material.AIR.createBlockData();

    public void setBlock(BlockData block) { this.block = block.clone(); }
}
