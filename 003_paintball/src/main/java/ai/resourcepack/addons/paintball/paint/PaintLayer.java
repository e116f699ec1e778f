package ai.resourcepack.addons.paintball.paint;

import ai.resourcepack.addons.paintball.content.Content;
import ai.resourcepack.addons.paintball.team.Paint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Paint splats, drawn as item displays lying on block faces, paintings and
 * item frames.
 */
public final class PaintLayer {

    private static final BlockFace[] SIDES = {
        BlockFace.UP, BlockFace.DOWN,
        BlockFace.NORTH, BlockFace.SOUTH,
        BlockFace.EAST, BlockFace.WEST
    };

    // Radius of a splat of size 1, in blocks.
    private static final double PAINT_RADIUS = 0.47;

    // How many neighbouring blocks a decal may spread across on each side.
    private static final int REACH = 3;

    // Decals scaled below this are not placed.
    private static final double SMALLEST = 0.12;

    // Once more than maxDecals exist, the oldest ones are removed.
    private final Content content;
    private final int maxDecals;
    private final ArrayDeque<ItemDisplay> decals = new ArrayDeque<>();

    // Staggers the lift of successive decals so overlapping ones do not z-fight.
    private int layer;

    public PaintLayer(Content content, int maxDecals) {
        this.content = content;
        this.maxDecals = maxDecals;
    }

    /**
     * Paints a splat on a block face near the given position.
     */
    public void splat(Paint paint, Block block, BlockFace side, Location at, double size) {
        if (paintable(block)) {
            decal(paint, block, at, side, size);
        }
    }

    /**
     * Paints a painting or an item frame.
     */
    public void splatOn(Paint paint, Hanging hanging, Location at, double size) {
        BoundingBox box = hanging.getBoundingBox();
        BlockFace side = hanging.getFacing();
        Axis normal = Axis.normalOf(side);
        Axis[] axes = Axis.of(side);

        // Put the decal on the hanging's front plane.
        Location spot = at.clone();
        // Faces pointing along a positive axis sit on the box's maximum, the others on its
        // minimum.
        normal.set(spot, outwards(side) ? normal.max(box) : normal.min(box));

        // Shrink and move the decal so it stays within the hanging's bounds.
        double radius = size * PAINT_RADIUS;
        // The radius is capped at half the hanging's smaller extent, then the centre is clamped so
        // the whole radius fits.
        for (Axis a : axes) {
            radius = Math.min(radius, (a.max(box) - a.min(box)) / 2d);
        }
        for (Axis a : axes) {
            a.set(spot, Math.max(a.min(box) + radius, Math.min(a.max(box) - radius, a.get(spot))));
        }
        // This converts the radius back to size units, the scale passed to place().
        double s = radius / PAINT_RADIUS;
        if (s >= SMALLEST) {
            place(paint, spot, side, s);
        }
    }

    /** Paintings and item frames. */
    public static boolean hangsPaint(Entity e) {
        return e instanceof Painting || e instanceof ItemFrame;
    }

    /**
     * Scatters up to 14 splats over the block faces, paintings and item frames
     * visible from the centre within the radius.
     */
    public void burst(Paint paint, Location center, double radius) {
        World w = center.getWorld();
        // Every block in the (2r + 1)³ cube is examined. Only the distance check limits it to the
        // sphere.
        int r = (int) Math.ceil(radius);
        Vector c = center.toVector();
        List<Spot> seen = new ArrayList<>();
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    Block b = w.getBlockAt(center.getBlockX() + x, center.getBlockY() + y, center.getBlockZ() + z);
                    if (!paintable(b)) {
                        continue;
                    }
                    boolean cube = full(b);
                    for (BoundingBox box : boxes(b)) {
                        for (BlockFace side : SIDES) {
                            // A full block's face pressed against another full block is hidden.
                            if (cube && full(b.getRelative(side))) {
                                continue;
                            }
                            Vector mid = faceCenter(box, side);
                            if (mid.distance(c) > radius) {
                                continue;
                            }
                            RayTraceResult hit = sight(w, center, mid);
                            // Only count the face if the ray from the centre reaches it.
                            if (hit != null && b.equals(hit.getHitBlock()) && hit.getHitBlockFace() == side) {
                                seen.add(new Spot(b, null, side, hit.getHitPosition()));
                            }
                        }
                    }
                }
            }
        }
        for (Entity e : w.getNearbyEntities(center, radius, radius, radius, PaintLayer::hangsPaint)) {
            Hanging h = (Hanging) e;
            Vector mid = faceCenter(h.getBoundingBox(), h.getFacing());
            if (mid.distance(c) > radius) {
                continue;
            }
            RayTraceResult hit = sight(w, center, mid);
            if (hit != null && h.equals(hit.getHitEntity())) {
                // For hangings the face centre is stored, not the hit position.
                seen.add(new Spot(null, h, h.getFacing(), mid));
            }
        }
        // Spots are picked at random and may be picked more than once.
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // When nothing is visible, no splat is made. Sizes range over [1.3, 2.4).
        for (int i = 0; i < Math.min(14, seen.size()); i++) {
            Spot pick = seen.get(rnd.nextInt(seen.size()));
            double size = 1.3 + rnd.nextDouble() * 1.1;
            if (pick.hanging != null) {
                splatOn(paint, pick.hanging, pick.at.toLocation(w), size);
            } else {
                // On full blocks the splat is shifted randomly within the face plane.
                Vector at = full(pick.block) ? pick.at.clone().add(tangentJitter(pick.side, 0.35)) : pick.at;
                decal(paint, pick.block, at.toLocation(w), pick.side, size);
            }
        }
    }

    /**
     * A visible face of a block or of a hanging entity.
     */
    private record Spot(Block block, Hanging hanging, BlockFace side, Vector at) {
    }

    private static RayTraceResult sight(World w, Location from, Vector to) {
        Vector dir = to.clone().subtract(from.toVector());
        double d = dir.length();
        // A target at the start point has no direction, and normalising it would divide by zero.
        if (d < 1.0e-6) {
            return null;
        }
        // The ray runs 0.05 past the target so a face lying exactly at distance d still counts as
        // hit. Paintings and item frames in the way block it, and passable blocks are ignored.
        return w.rayTrace(from, dir.multiply(1 / d), d + 0.05, FluidCollisionMode.NEVER,
            true, 0, PaintLayer::hangsPaint);
    }

    public void clear() {
        // Decals that are no longer valid are skipped, but the deque is emptied either way.
        for (ItemDisplay d : decals) {
            if (d.isValid()) {
                d.remove();
            }
        }
        decals.clear();
    }

    private void decal(Paint paint, Block block, Location at, BlockFace side, double size) {
        // The caller's location is not moved.
        Location fitted = at.clone();
        double s = fit(block, side, fitted, size);
        if (s < SMALLEST) {
            return;
        }

        place(paint, fitted, side, s);
    }

    private void place(Paint paint, Location fitted, BlockFace side, double s) {
        World w = fitted.getWorld();

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Vector n = side.getDirection();
        // Lift off the face, staggered over 12 layers so overlapping splats do not z-fight.
        double lift = 0.004 + (layer++ % 12) * 0.0012;
        Location spot = fitted.add(n.clone().multiply(lift));

        ItemStack item = content.item("splat_" + paint.id() + "_" + (1 + rnd.nextInt(3)));
        // The rotation turns the model's +Z onto the face normal, then spins it by a random angle
        // around that normal.
        Quaternionf q = new Quaternionf()
            .rotationTo(0, 0, 1, (float) n.getX(), (float) n.getY(), (float) n.getZ())
            .rotateZ((float) (rnd.nextDouble() * Math.PI * 2));
        float scale = (float) s;
        ItemDisplay d = w.spawn(spot, ItemDisplay.class, e -> {
            // Decals are not saved with the chunk.
            e.setPersistent(false);
            e.setItemStack(item);
            e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            e.setTransformation(new Transformation(new Vector3f(), q, new Vector3f(scale, scale, scale), new Quaternionf()));
            e.setViewRange(0.8f);
            e.addScoreboardTag("paintball");
        });

        decals.addLast(d);
        // Oldest decals go first. With maxDecals of zero or less, the new decal is removed too.
        while (decals.size() > maxDecals) {
            ItemDisplay old = decals.pollFirst();
            if (old != null && old.isValid()) {
                old.remove();
            }
        }
    }

    /**
     * Shrinks and moves a splat so it stays on the face.
     *
     * <p>Moves {@code at} into place and returns the fitted size.
     */
    private static double fit(Block block, BlockFace side, Location at, double size) {
        Axis[] axes = Axis.of(side);
        double radius = size * PAINT_RADIUS;

        // A full block's face may extend over flush neighbouring full blocks.
        double[] lo = new double[2];
        double[] hi = new double[2];
        if (full(block)) {
            for (int i = 0; i < 2; i++) {
                double[] range = extent(block, side, axes[i]);
                lo[i] = range[0];
                hi[i] = range[1];
            }
        } else {
            // Other blocks use the rectangle of the collision box that was hit,
            // and the decal moves onto that box's plane.
            double[] rect = faceOfHit(block, side, at);
            lo[0] = rect[0];
            hi[0] = rect[1];
            lo[1] = rect[2];
            hi[1] = rect[3];
            Axis.normalOf(side).set(at, rect[4]);
        }
        for (int i = 0; i < 2; i++) {
            // The radius is capped at half the usable width. For size 2 the radius is 0.94. On a
            // lone full block the width is 1, so the radius is 0.5 and the returned scale is about
            // 1.06.
            radius = Math.min(radius, (hi[i] - lo[i]) / 2);
        }
        double[] wanted = {axes[0].get(at), axes[1].get(at)};
        // Clamp towards the wanted position, shrinking until every covered block can hold paint.
        for (int tries = 0; tries < 8; tries++) {
            for (int i = 0; i < 2; i++) {
                axes[i].set(at, Math.max(lo[i] + radius, Math.min(hi[i] - radius, wanted[i])));
            }
            if (!full(block) || covered(block, side, axes, at, radius)) {
                break;
            }
            radius *= 0.8;
        }
        return radius / PAINT_RADIUS;
    }

    /** Whether every block under the decal is full, paintable and open on this side. */
    private static boolean covered(Block block, BlockFace side, Axis[] axes, Location at, double radius) {
        int u0 = (int) Math.floor(axes[0].get(at) - radius);
        // Subtracting 1.0e-6 keeps an edge lying exactly on a block boundary from pulling in the
        // next block: centre 10.5 with radius 0.5 gives u0 = 10 and u1 = 10, one block wide.
        int u1 = (int) Math.floor(axes[0].get(at) + radius - 1.0e-6);
        int v0 = (int) Math.floor(axes[1].get(at) - radius);
        int v1 = (int) Math.floor(axes[1].get(at) + radius - 1.0e-6);
        int bu = axes[0].coord(block);
        int bv = axes[1].coord(block);
        for (int u = u0; u <= u1; u++) {
            for (int v = v0; v <= v1; v++) {
                // The block itself is not checked again.
                if (u == bu && v == bv) {
                    continue;
                }
                Block b = axes[1].step(axes[0].step(block, u - bu), v - bv);
                // A neighbour must itself be full and paintable, and open on the painted side.
                if (!full(b) || !paintable(b) || !b.getRelative(side).isPassable()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static double[] extent(Block block, BlockFace side, Axis axis) {
        BoundingBox box = block.getBoundingBox();
        double lo = axis.min(box);
        double hi = axis.max(box);
        // The range grows by one block per suitable neighbour, up to REACH each way, and stops at
        // the first unsuitable one. A block at x = 5 with two suitable neighbours to the east
        // gives {5, 8}.
        for (int dir = -1; dir <= 1; dir += 2) {
            for (int k = 1; k <= REACH; k++) {
                Block next = axis.step(block, dir * k);
                if (full(next) && paintable(next) && next.getRelative(side).isPassable()) {
                    if (dir < 0) {
                        lo -= 1d;
                    } else {
                        hi += 1d;
                    }
                } else {
                    break;
                }
            }
        }
        return new double[]{lo, hi};
    }

    /**
     * The face rectangle of an irregular block that the hit lands on.
     *
     * <p>Picks the collision box closest to the hit, then trims its face by
     * coplanar boxes lying on it. Returns {lo0, hi0, lo1, hi1, plane}.
     */
    private static double[] faceOfHit(Block block, BlockFace side, Location at) {
        Axis[] axes = Axis.of(side);
        Axis normal = Axis.normalOf(side);
        boolean outwards = outwards(side);
        List<BoundingBox> boxes = boxes(block);

        BoundingBox hit = null;
        double nearest = Double.MAX_VALUE;
        for (BoundingBox b : boxes) {
            double plane = outwards ? normal.max(b) : normal.min(b);
            // The score is the distance from the box's face plane plus how far the point lies
            // outside the box along both face axes. A box whose face contains the point scores 0.
            double d = Math.abs(plane - normal.get(at))
                + outside(axes[0], b, at) + outside(axes[1], b, at);
            if (d < nearest) {
                nearest = d;
                hit = b;
            }
        }
        if (hit == null) {
            hit = block.getBoundingBox();
        }
        double plane = outwards ? normal.max(hit) : normal.min(hit);
        double lo0 = axes[0].min(hit);
        double hi0 = axes[0].max(hit);
        double lo1 = axes[1].min(hit);
        double hi1 = axes[1].max(hit);
        double atFirst = axes[0].get(at);
        double atSecond = axes[1].get(at);

        // Cut away the parts of the face covered by a box resting on it,
        // keeping the side the hit is on.
        for (BoundingBox b : boxes) {
            if (b == hit) {
                continue;
            }
            double touches = outwards ? normal.min(b) : normal.max(b);
            if (Math.abs(touches - plane) > 1.0e-3) {
                continue;
            }
            double bl0 = axes[0].min(b);
            double bh0 = axes[0].max(b);
            double bl1 = axes[1].min(b);
            double bh1 = axes[1].max(b);
            if (bh0 <= lo0 || bl0 >= hi0 || bh1 <= lo1 || bl1 >= hi1) {
                continue;
            }
            // Only a resting box that spans the whole face along one axis trims the other axis.
            // Boxes that span neither axis fully leave the rectangle unchanged.
            if (bl0 <= lo0 + 1.0e-3 && bh0 >= hi0 - 1.0e-3) {
                if (atSecond < bl1) {
                    hi1 = Math.min(hi1, bl1);
                } else {
                    lo1 = Math.max(lo1, bh1);
                }
            } else if (bl1 <= lo1 + 1.0e-3 && bh1 >= hi1 - 1.0e-3) {
                if (atFirst < bl0) {
                    hi0 = Math.min(hi0, bl0);
                } else {
                    lo0 = Math.max(lo0, bh0);
                }
            }
        }
        // The max keeps the width at zero or more. A zero width makes fit() return 0, so no decal
        // is placed.
        return new double[]{lo0, Math.max(lo0, hi0), lo1, Math.max(lo1, hi1), plane};
    }

    private static double outside(Axis axis, BoundingBox b, Location at) {
        double v = axis.get(at);
        return Math.max(0, Math.max(axis.min(b) - v, v - axis.max(b)));
    }

    private static List<BoundingBox> boxes(Block block) {
        BoundingBox seen = block.getBoundingBox();
        List<BoundingBox> out = new ArrayList<>();
        for (BoundingBox b : block.getCollisionShape().getBoundingBoxes()) {
            // Block-relative boxes are moved to world coordinates.
            BoundingBox placed = b.getMaxX() <= 1.5 && b.getMaxY() <= 1.5 && b.getMaxZ() <= 1.5
                ? b.clone().shift(block.getX(), block.getY(), block.getZ())
                : b.clone();
            // Clip to the block's own bounding box.
            if (seen.getVolume() > 0 && placed.overlaps(seen)) {
                // intersection() changes placed in place. Boxes that do not overlap the block's
                // box are kept unclipped.
                placed.intersection(seen);
            }
            out.add(placed);
        }
        return out;
    }

    private static boolean outwards(BlockFace side) {
        return side == BlockFace.UP || side == BlockFace.SOUTH || side == BlockFace.EAST;
    }

    /** Whether the block's collision shape is a single full cube. */
    private static boolean full(Block b) {
        Collection<BoundingBox> shape = b.getCollisionShape().getBoundingBoxes();
        // Shapes made of several boxes are never full, even when together they fill the cube. The
        // 0.999 limit tolerates rounding.
        if (shape.size() != 1) {
            return false;
        }
        BoundingBox box = shape.iterator().next();
        return box.getWidthX() > 0.999 && box.getHeight() > 0.999 && box.getWidthZ() > 0.999;
    }

    /** One of the three axes, in block coordinates. */
    private enum Axis {
        X, Y, Z;

        /** The axis a face's normal is along. */
        static Axis normalOf(BlockFace side) {
            return switch (side) {
                case UP, DOWN -> Y;
                case NORTH, SOUTH -> Z;
                default -> X;
            };
        }

        /** The two axes a face's plane spans, in a stable order. */
        static Axis[] of(BlockFace side) {
            return switch (side) {
                case UP, DOWN -> new Axis[]{X, Z};
                case NORTH, SOUTH -> new Axis[]{X, Y};
                default -> new Axis[]{Z, Y};
            };
        }

        double get(Location l) {
            return this == X ? l.getX() : this == Y ? l.getY() : l.getZ();
        }

        void set(Location l, double v) {
            if (this == X) {
                l.setX(v);
            } else if (this == Y) {
                l.setY(v);
            } else {
                l.setZ(v);
            }
        }

        double min(BoundingBox b) {
            return this == X ? b.getMinX() : this == Y ? b.getMinY() : b.getMinZ();
        }

        double max(BoundingBox b) {
            return this == X ? b.getMaxX() : this == Y ? b.getMaxY() : b.getMaxZ();
        }

        int coord(Block b) {
            return this == X ? b.getX() : this == Y ? b.getY() : b.getZ();
        }

        Block step(Block b, int by) {
            return b.getRelative(this == X ? by : 0, this == Y ? by : 0, this == Z ? by : 0);
        }
    }

    /** Blocks paint can land on. */
    private static boolean paintable(Block b) {
        Material m = b.getType();
        // Barriers, light blocks and materials named *_SIGN never take paint. Anything else needs
        // to be solid or have collision boxes.
        if (m == Material.BARRIER || m == Material.LIGHT || m.name().endsWith("_SIGN")) {
            return false;
        }
        return m.isSolid() || !b.getCollisionShape().getBoundingBoxes().isEmpty();
    }

    /** The centre of a box's face on the given side, in world coordinates. */
    private static Vector faceCenter(BoundingBox b, BlockFace side) {
        Vector n = side.getDirection();
        // Half the box's size along the normal is added to the centre.
        Vector v = b.getCenter().add(new Vector(n.getX() * b.getWidthX(), n.getY() * b.getHeight(), n.getZ() * b.getWidthZ())
            .multiply(0.5));
        return v;
    }

    /** A small random offset inside the face's plane. */
    private static Vector tangentJitter(BlockFace side, double amount) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Each offset is uniform in [-amount, amount). The axis order matches Axis.of().
        double a = (rnd.nextDouble() * 2 - 1) * amount;
        double b = (rnd.nextDouble() * 2 - 1) * amount;
        return switch (side) {
            case UP, DOWN -> new Vector(a, 0, b);
            case NORTH, SOUTH -> new Vector(a, b, 0);
            default -> new Vector(0, b, a);
        };
    }
}
