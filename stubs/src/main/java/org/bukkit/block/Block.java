// Stand-in for the Bukkit API (Minecraft server): one block position in a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(this); }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public void setType(Material type, boolean applyPhysics) { setType(type); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return !getType().isSolid(); }
    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
