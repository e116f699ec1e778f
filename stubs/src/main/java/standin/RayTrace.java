// Stand-in server (Minecraft server): ray traces through a world's blocks (their collision boxes) and entities
// (their boxes grown by the ray's size), nearest hit first.
package standin;

import java.util.function.Predicate;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class RayTrace {
    private RayTrace() {
    }

    /** Where the ray enters the box (0 when it starts inside), and through which face; null when it misses. */
    private record Entry(double t, BlockFace face) {}

    public static RayTraceResult blocks(World world, Location start, Vector direction, double max, FluidCollisionMode fluids, boolean ignorePassable) {
        Vector o = start.toVector(), d = direction.clone().normalize();
        int x = start.getBlockX(), y = start.getBlockY(), z = start.getBlockZ();
        int sx = (int) Math.signum(d.getX()), sy = (int) Math.signum(d.getY()), sz = (int) Math.signum(d.getZ());
        double tx = next(o.getX(), d.getX()), ty = next(o.getY(), d.getY()), tz = next(o.getZ(), d.getZ());
        double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getX());
        double dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getY());
        double dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getZ());
        double reached = 0;
        RayTraceResult best = null;
        double bestT = Double.MAX_VALUE;
        while (reached <= max && reached <= bestT) {
            Block block = world.getBlockAt(x, y, z);
            for (BoundingBox box : shape(block, fluids, ignorePassable)) {
                Entry e = enter(o, d, box);
                if (e != null && e.t <= max && e.t < bestT) {
                    bestT = e.t;
                    best = new RayTraceResult(o.clone().add(d.clone().multiply(e.t)), block, e.face, null);
                }
            }
            if (tx <= ty && tx <= tz) { reached = tx; tx += dx; x += sx; }
            else if (ty <= tz) { reached = ty; ty += dy; y += sy; }
            else { reached = tz; tz += dz; z += sz; }
        }
        return best;
    }

    public static RayTraceResult trace(World world, Location start, Vector direction, double max, FluidCollisionMode fluids,
            boolean ignorePassable, double raySize, Predicate<? super Entity> filter) {
        RayTraceResult block = blocks(world, start, direction, max, fluids, ignorePassable);
        Vector o = start.toVector(), d = direction.clone().normalize();
        double bestT = block == null ? max : block.getHitPosition().distance(o);
        RayTraceResult best = block;
        for (Entity entity : world.getEntities()) {
            if (filter != null && !filter.test(entity)) continue;
            Entry e = enter(o, d, entity.getBoundingBox().expand(raySize));
            if (e != null && e.t <= bestT) {
                bestT = e.t;
                best = new RayTraceResult(o.clone().add(d.clone().multiply(e.t)), null, e.face, entity);
            }
        }
        return best;
    }

    /** The boxes a ray stops on in this block. */
    private static java.util.Collection<BoundingBox> shape(Block block, FluidCollisionMode fluids, boolean ignorePassable) {
        Material type = block.getType();
        BoundingBox cube = new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1);
        if (type.isAir()) return java.util.List.of();
        // Any liquid is hit as a full cube unless the mode is NEVER, so SOURCE_ONLY also stops on
        // flowing liquid in this stub, unlike Bukkit, where SOURCE_ONLY hits only source blocks.
        if (block.isLiquid()) return fluids == FluidCollisionMode.NEVER ? java.util.List.of() : java.util.List.of(cube);
        if (!type.isSolid()) return ignorePassable ? java.util.List.of() : java.util.List.of(cube);
        return block.getCollisionShape().getBoundingBoxes().stream().map(b -> b.shift(block.getX(), block.getY(), block.getZ())).toList();
    }

    private static double next(double at, double dir) {
        if (dir > 0) return (Math.floor(at) + 1 - at) / dir;
        if (dir < 0) return (at - Math.floor(at)) / -dir;
        return Double.MAX_VALUE;
    }

    private static Entry enter(Vector o, Vector d, BoundingBox b) {
        double[] lo = {b.getMinX(), b.getMinY(), b.getMinZ()}, hi = {b.getMaxX(), b.getMaxY(), b.getMaxZ()};
        double[] p = {o.getX(), o.getY(), o.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        double near = Double.NEGATIVE_INFINITY, far = Double.POSITIVE_INFINITY;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(v[i]) < 1e-12) {
                if (p[i] < lo[i] || p[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - p[i]) / v[i], t2 = (hi[i] - p[i]) / v[i];
            double a = Math.min(t1, t2), c = Math.max(t1, t2);
            if (a > near) { near = a; axis = i; }
            far = Math.min(far, c);
        }
        if (near > far || far < 0) return null;
        if (near < 0) {
            // Starting inside: a hit where it starts, on the face it looks out of backwards.
            int main = Math.abs(v[0]) >= Math.abs(v[1]) && Math.abs(v[0]) >= Math.abs(v[2]) ? 0 : Math.abs(v[1]) >= Math.abs(v[2]) ? 1 : 2;
            return new Entry(0, face(main, v[main]));
        }
        return new Entry(near, face(axis, v[axis]));
    }

    private static BlockFace face(int axis, double dir) {
        return switch (axis) {
            case 0 -> dir > 0 ? BlockFace.WEST : BlockFace.EAST;
            case 1 -> dir > 0 ? BlockFace.DOWN : BlockFace.UP;
            default -> dir > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
        };
    }
}
