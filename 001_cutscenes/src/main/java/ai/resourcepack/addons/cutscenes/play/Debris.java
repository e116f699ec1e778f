package ai.resourcepack.addons.cutscenes.play;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Flying block fragments. Each piece is a {@link BlockDisplay} of a block,
 * thrown away from a centre, pulled down each tick, and spinning on its own
 * axis until its time runs out.
 */
final class Debris {

    /** Pulled down on every piece, every tick. */
    private static final double GRAVITY = 0.04;
    /** Kept each tick, so a piece slows instead of flying off forever. */
    private static final double DRAG = 0.98;

    /** One flying fragment. */
    private static final class Piece {

        final BlockDisplay display;
        double x;
        double y;
        double z;
        double vx;
        double vy;
        double vz;
        float spin;
        float spinSpeed;
        final float size;
        final Vector3f axis;
        /** Time at which it is removed. */
        final int until;

        Piece(BlockDisplay display, double x, double y, double z, float size, Vector3f axis,
                int until) {
            this.display = display;
            this.size = size;
            this.x = x;
            this.y = y;
            this.z = z;
            this.axis = axis;
            this.until = until;
        }
    }

    private final List<Piece> pieces = new ArrayList<>();
    private final Random random = new Random();

    /**
     * Throw up to {@code max} pieces of the blocks out of {@code centre}.
     *
     * @param life ticks each piece stays at least
     * @param now the current time, so removal is scheduled against it
     */
    void burst(Plugin plugin, Location centre, List<Block> blocks, List<Player> viewers, int max,
            int life, int now) {
        List<Block> pick = new ArrayList<>(blocks);
        // The shuffled copy picks a random subset and leaves the caller's list untouched.
        Collections.shuffle(pick, random);
        int n = Math.min(max, pick.size());
        for (int i = 0; i < n; i++) {
            Block b = pick.get(i);
            BlockData data = b.getBlockData();
            Location at = b.getLocation().add(0.5, 0.5, 0.5);
            // 0.55 to 0.85 of a block, so fragments look smaller than the block they came from.
            float size = 0.55f + random.nextFloat() * 0.30f;

            BlockDisplay d = at.getWorld().spawn(at, BlockDisplay.class, e -> {
                e.setPersistent(false);
                e.addScoreboardTag("rpecutscenes");
                // Hidden from everyone, then shown only to the given viewers below.
                e.setVisibleByDefault(false);
                e.setBlock(data);
                e.setBrightness(new Display.Brightness(15, 15));
                // Offset by half the size so the cube is centred on the entity position.
                e.setTransformation(new Transformation(
                        new Vector3f(-size / 2, -size / 2, -size / 2),
                        new AxisAngle4f(), new Vector3f(size, size, size), new AxisAngle4f()));
                Stage.glide(e, 1);
            });
            for (Player p : viewers) p.showEntity(plugin, d);

            // A random spin axis for each piece.
            Vector3f axis = new Vector3f(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f,
                    random.nextFloat() - 0.5f);
            // A near-zero axis cannot be normalized, so it falls back to vertical.
            if (axis.lengthSquared() < 0.0001) axis.set(0, 1, 0);
            axis.normalize();

            // Bound at least 1 because nextInt rejects 0. With life 30, removal comes 30 to 39
            // ticks after now.
            Piece p = new Piece(d, at.getX(), at.getY(), at.getZ(), size, axis,
                    now + life + random.nextInt(Math.max(1, life / 3)));
            // Thrown out from the centre, and up.
            double dx = at.getX() - centre.getX();
            double dy = at.getY() - centre.getY();
            double dz = at.getZ() - centre.getZ();
            // A floor of 0.3 avoids dividing by zero for a block at the centre; that block gets no
            // outward push.
            double len = Math.max(0.3, Math.sqrt(dx * dx + dy * dy + dz * dz));
            double push = 0.35 + random.nextDouble() * 0.45;
            p.vx = dx / len * push + (random.nextDouble() - 0.5) * 0.15;
            // Always thrown upward: vy starts between 0.40 and 1.35 blocks per tick.
            p.vy = Math.max(0.15, dy / len * push) + 0.25 + random.nextDouble() * 0.30;
            p.vz = dz / len * push + (random.nextDouble() - 0.5) * 0.15;
            // Between -0.3 and 0.3 radians per tick, either direction.
            p.spinSpeed = (random.nextFloat() - 0.5f) * 0.6f;

            pieces.add(p);
        }
    }

    /** One step. Call once per server tick. */
    void tick(int now) {
        for (Iterator<Piece> it = pieces.iterator(); it.hasNext();) {
            Piece p = it.next();
            // A display that is no longer valid is dropped from the list too.
            if (now >= p.until || !p.display.isValid()) {
                p.display.remove();
                it.remove();
                continue;
            }
            // Gravity before drag gives a terminal fall speed where v = (v - 0.04) * 0.98, that is
            // v = -1.96 blocks per tick.
            p.vy -= GRAVITY;
            p.vx *= DRAG;
            p.vy *= DRAG;
            p.vz *= DRAG;
            p.x += p.vx;
            p.y += p.vy;
            p.z += p.vz;
            p.spin += p.spinSpeed;

            // The current location is reused so world and facing are kept.
            Location to = p.display.getLocation();
            to.setX(p.x);
            to.setY(p.y);
            to.setZ(p.z);
            Stage.move(p.display, to);
            // Rotate around the piece's centre rather than its corner.
            Quaternionf q = new Quaternionf(new AxisAngle4f(p.spin, p.axis.x, p.axis.y, p.axis.z));
            float h = p.size / 2f;
            // The unrotated cube spans 0..size. Negating the rotated half-size vector puts the
            // cube's centre on the entity position.
            Vector3f middle = new Vector3f(h, h, h).rotate(q).negate();
            p.display.setTransformation(new Transformation(middle, q,
                    new Vector3f(p.size, p.size, p.size), new Quaternionf()));
            // Each new transformation is blended over exactly one tick, matching the call rate.
            p.display.setInterpolationDelay(0);
            p.display.setInterpolationDuration(1);
        }
    }

    /** Removes every piece at once. */
    void clear() {
        for (Piece p : pieces) p.display.remove();
        pieces.clear();
    }
}
