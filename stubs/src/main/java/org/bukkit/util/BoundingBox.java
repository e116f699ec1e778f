// Stand-in for the Bukkit API (Minecraft server): an axis-aligned box, as a block's collision shape.
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMinY() { return minY; }
    public double getMaxY() { return maxY; }
    public double getMinX() { return minX; }
    public double getMaxX() { return maxX; }
    public double getMinZ() { return minZ; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getWidthZ() { return maxZ - minZ; }
    public double getHeight() { return maxY - minY; }
    public double getVolume() { return getWidthX() * getHeight() * getWidthZ(); }
    public double getCenterX() { return minX + getWidthX() / 2; }
    public double getCenterY() { return minY + getHeight() / 2; }
    public double getCenterZ() { return minZ + getWidthZ() / 2; }
    public Vector getCenter() { return new Vector(getCenterX(), getCenterY(), getCenterZ()); }

    /** The box around two blocks, both included whole. */
    public static BoundingBox of(org.bukkit.block.Block a, org.bukkit.block.Block b) {
        return new BoundingBox(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
    }

    /** Inside or on the edge. */
    public boolean contains(Vector v) { return contains(v.getX(), v.getY(), v.getZ()); }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Whether the two boxes share some volume. */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Grows the box by the amount on every side (this box changes). */
    public BoundingBox expand(double by) {
        minX -= by; minY -= by; minZ -= by;
        maxX += by; maxY += by; maxZ += by;
        return this;
    }

    /** Moves the box (this box changes). */
    public BoundingBox shift(double x, double y, double z) {
        minX += x; minY += y; minZ += z;
        maxX += x; maxY += y; maxZ += z;
        return this;
    }

    /** Shrinks this box to what it shares with the other; they must overlap. */
    public BoundingBox intersection(BoundingBox o) {
        if (!overlaps(o)) throw new IllegalArgumentException("The boxes do not overlap");
        minX = Math.max(minX, o.minX); minY = Math.max(minY, o.minY); minZ = Math.max(minZ, o.minZ);
        maxX = Math.min(maxX, o.maxX); maxY = Math.min(maxY, o.maxY); maxZ = Math.min(maxZ, o.maxZ);
        return this;
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "BoundingBox{" + minX + "," + minY + "," + minZ + " to " + maxX + "," + maxY + "," + maxZ + "}";
    }
}
