// Stand-in for the Bukkit API (Minecraft server): a chunk's blocks (x, z within the chunk). The stand-in reads
// them from the world when asked, on the thread that asks.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public class ChunkSnapshot {
    private final World world;
    private final int x, z;

    ChunkSnapshot(Chunk chunk) {
        this.world = chunk.getWorld();
        this.x = chunk.getX();
        this.z = chunk.getZ();
    }

    public BlockData getBlockData(int lx, int y, int lz) {
        return world.getBlockData(x * 16 + lx, y, z * 16 + lz);
    }

    public int getHighestBlockYAt(int lx, int lz) {
        return world.getHighestBlockYAt(x * 16 + lx, z * 16 + lz);
    }
}
