package ai.resourcepack.addons.gokarts.track;

import org.bukkit.block.BlockFace;

/**
 * Lays a prefab's flat (u, v) plane onto world x/z: local +u runs the way the frame faces and
 * local +v to its left, so a map drawn with v up is never mirrored. An anchor point of the plane
 * lands on the origin.
 */
final class Frame {

    private final double x, z;
    /** World direction of local +u, and of local +v. */
    private final double fx, fz, lx, lz;
    private double au, av;

    Frame(double x, double y, double z, BlockFace facing) {
        // The height is the caller's base Y and is not part of the mapping.
        this.x = x;
        this.z = z;
        this.fx = facing.getModX();
        this.fz = facing.getModZ();
        // Left of the facing, seen from above with north up: east's left is north.
        this.lx = fz;
        this.lz = -fx;
    }

    /** Makes the local point (u, v) land on the origin. */
    void anchor(double u, double v) {
        au = u;
        av = v;
    }

    /** World {x, z} of a local point. */
    double[] world(double u, double v) {
        double du = u - au, dv = v - av;
        return new double[] {x + du * fx + dv * lx, z + du * fz + dv * lz};
    }

    /** Local {u, v} of a world point. */
    double[] local(double wx, double wz) {
        double dx = wx - x, dz = wz - z;
        return new double[] {au + dx * fx + dz * fz, av + dx * lx + dz * lz};
    }

    /** A local direction turned into world {dx, dz}. */
    double[] direction(double du, double dv) {
        return new double[] {du * fx + dv * lx, du * fz + dv * lz};
    }

    /** Six numbers: origin x and z, the facing as a world direction x and z, the anchor u and v. */
    double[] save() {
        return new double[] {x, z, fx, fz, au, av};
    }

    /** A frame saved by {@link #save}, at the given base height. */
    static Frame load(double[] saved, int baseY) {
        Frame f = new Frame(saved[0], baseY, saved[1],
                TrackBuilder.cardinalOf(saved[2], saved[3]));
        f.anchor(saved[4], saved[5]);
        return f;
    }
}
