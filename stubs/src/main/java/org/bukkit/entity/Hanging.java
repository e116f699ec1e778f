// Stand-in for the Bukkit API (Minecraft server): an entity hung on a block face (paintings, item frames).
package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;

public class Hanging extends Entity {
    private BlockFace facing = BlockFace.SOUTH;

    public BlockFace getFacing() { return facing; }

    public boolean setFacingDirection(BlockFace face, boolean force) {
        this.facing = face;
        return true;
    }

    /** A thin plate on the wall behind it, one block wide and high, facing out. */
    @Override
    public BoundingBox getBoundingBox() {
        double x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ(), t = 1 / 16.0;
        return switch (facing) {
            case NORTH -> new BoundingBox(x, y, z + 1 - t, x + 1, y + 1, z + 1);
            case SOUTH -> new BoundingBox(x, y, z, x + 1, y + 1, z + t);
            case EAST -> new BoundingBox(x, y, z, x + t, y + 1, z + 1);
            case WEST -> new BoundingBox(x + 1 - t, y, z, x + 1, y + 1, z + 1);
            case UP -> new BoundingBox(x, y, z, x + 1, y + t, z + 1);
            default -> new BoundingBox(x, y + 1 - t, z, x + 1, y + 1, z + 1);
        };
    }
}
