// Stand-in for the Bukkit API (Minecraft server): one block position in a world.
package org.bukkit.block;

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
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public void setType(Material type, boolean applyPhysics) { setType(type); }
    public org.bukkit.block.data.BlockData getBlockData() { return world.getBlockData(x, y, z); }
    public void setBlockData(org.bukkit.block.data.BlockData data) { world.setDataAt(x, y, z, data); }
    public void setBlockData(org.bukkit.block.data.BlockData data, boolean applyPhysics) { setBlockData(data); }

    /** The collision box: none for what one walks through, the lower half for a bottom slab, else the cube. */
    public org.bukkit.util.BoundingBox getBoundingBox() {
        double top = !getType().isSolid() ? 0 : getBlockData().getAsString().contains("type=bottom") ? 0.5 : 1;
        return new org.bukkit.util.BoundingBox(x, y, z, x + (top > 0 ? 1 : 0), y + top, z + (top > 0 ? 1 : 0));
    }
    /** The collision shape, relative to the block: the collision box, or nothing. */
    public org.bukkit.util.VoxelShape getCollisionShape() {
        org.bukkit.util.BoundingBox box = getBoundingBox();
        return new org.bukkit.util.VoxelShape(box.getVolume() <= 0 ? java.util.List.of() : java.util.List.of(box.shift(-x, -y, -z)));
    }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return !getType().isSolid(); }
    /** Full daylight with nothing above, none under a roof. */
    public byte getLightFromSky() { return (byte) (y > world.getHighestBlockYAt(x, z) ? 15 : 0); }

    /** The stand-in's blocks give no light. */
    public byte getLightFromBlocks() { return 0; }
    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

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
