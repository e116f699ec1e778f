/*
 * Tracks paint mines during a match. place checks the clicked face, spawns a non-persistent item
 * display, records the mine with an arm tick of game.now plus mineArmTicks, and uses up one of the
 * placer's mines. Each tick call scans the armed mines for a living enemy standing on one and sets
 * it off. explode removes the mine, plays its effects and hits every enemy in mineRadius with a
 * clear line of sight. The mines list is shared and shrinks during tick, which is why tick walks a
 * copy.
 */
package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.team.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Placed paint mines: armed after a delay, set off by an enemy stepping onto them, splashing
 * enemies in range that no wall shields.
 */
final class Mines {
    private final Game game;

    /** Trigger reach around the mine: horizontally, and upward from its top. */
    private static final double TRIGGER_ACROSS = 0.8;
    private static final double TRIGGER_UP = 1.0;

    /**
     * Paint is copied at placement, so the mine keeps that colour even if gp.paint changes later.
     */
    private static final class Mine {
        final GamePlayer owner;
        /** Frozen at placement. */
        final Paint paint;
        final Location at;
        /**
         * The game tick from which the mine can trigger.
         */
        final long armedAt;
        final ItemDisplay display;

        Mine(GamePlayer owner, Paint paint, Location at, long armedAt,
             ItemDisplay display) {
            this.owner = owner; this.paint = paint; this.at = at; this.armedAt = armedAt; this.display = display;
        }
    }

    private final List<Mine> mines = new ArrayList<>();

    Mines(Game game) { this.game = game; }

    /** Plants on the clicked face if it is the top face of a solid block with a passable block above. */
    boolean place(GamePlayer gp, Player p, Block block, BlockFace face) {
        if (gp.minesLeft <= 0 || block == null || face != BlockFace.UP) return false;
        if (block.isPassable() || !block.getRelative(BlockFace.UP).isPassable()) return false;
        // Sits at the top of the block's bounding box, so on a slab at x=10, z=4 it lands at
        // (10.5, slab top, 4.5).
        Location at = new Location(block.getWorld(), block.getX() + 0.5, block.getBoundingBox().getMaxY(), block.getZ() + 0.5);
        if (!game.arena.contains(at)) return false;

        Settings s = game.settings();
        // Random yaw for the mine's model.
        float spin = (float) (ThreadLocalRandom.current().nextDouble() * Math.PI * 2);
        // The model is lifted 0.06 above the surface point that at records. The trigger and blast
        // checks still measure from at itself.
        ItemDisplay display = at.getWorld().spawn(at.clone().add(0, 0.06, 0), ItemDisplay.class, e -> {
            e.setPersistent(false);
            e.setItemStack(game.content.item("mine_" + gp.paint.id()));
            e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            e.setTransformation(new Transformation(new Vector3f(),
                    new Quaternionf().rotationY(spin),
                    new Vector3f(0.75f, 0.28f, 0.75f), new Quaternionf()));
            e.addScoreboardTag("paintball");
        });
        mines.add(new Mine(gp, gp.paint, at, game.now + s.mineArmTicks, display));
        gp.minesLeft--;
        at.getWorld().playSound(at, Sound.BLOCK_STONE_BUTTON_CLICK_ON, 0.8f, 1.4f);
        return true;
    }

    void tick() {
        // explode removes entries from mines, so the loop walks a copy and skips any mine already
        // gone.
        for (Mine m : new ArrayList<>(mines)) {
            if (!mines.contains(m)) continue; // already removed during this pass
            if (game.now < m.armedAt) continue;
            // The cue plays only when now equals armedAt exactly, so it is missed if tick is not
            // called on that value.
            if (game.now == m.armedAt) {
                // Audible cue that the mine has armed.
                m.at.getWorld().playSound(m.at, Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 2f);
            }
            GamePlayer trigger = null;
            // Only the first qualifying enemy is needed, since the mine goes off either way.
            for (GamePlayer gv : game.active()) {
                if (!gv.alive || !game.enemies(m.owner, gv)) continue;
                LivingEntity vp = gv.body();
                if (vp == null || !vp.getWorld().equals(m.at.getWorld())) continue;
                Location feet = vp.getLocation();
                double dy = feet.getY() - m.at.getY();
                if (dy < -0.2 || dy > TRIGGER_UP) continue;
                // Horizontal reach, for example dx=0.6 and dz=0.6 gives about 0.85, which is more
                // than 0.8, so nothing triggers.
                if (Math.hypot(feet.getX() - m.at.getX(), feet.getZ() - m.at.getZ()) > TRIGGER_ACROSS) continue;
                trigger = gv;
                break;
            }
            if (trigger != null) explode(m);
            // An explosion can end the round; stop once the game is no longer live.
            if (game.phase != Game.Phase.LIVE) return;
        }
    }

    private void explode(Mine m) {
        mines.remove(m);
        if (m.display.isValid()) m.display.remove();

        World w = m.at.getWorld();
        Location center = m.at.clone().add(0, 0.4, 0);
        game.fx.splat(center, m.paint, true);
        w.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.4f);
        game.paint.burst(m.paint, center, 3.2);

        // Hits every living enemy within the mine radius.
        double r = game.settings().mineRadius;
        // Unlike tick, this walks every entry in players, so players who have left are skipped by
        // the left flag.
        for (GamePlayer gv : new ArrayList<>(game.players.values())) {
            if (gv.left || !gv.alive || !game.enemies(m.owner, gv)) continue;
            LivingEntity vp = gv.body();
            if (vp == null || !vp.getWorld().equals(w)) continue;
            // Aims at a point 1.0 above the feet rather than at the feet.
            Location body = vp.getLocation().add(0, 1.0, 0);
            if (body.distance(center) > r) continue;
            // Walls block it.
            Vector to = body.toVector().subtract(center.toVector());
            // Casts from the blast centre toward the body, ignoring fluids and passable blocks.
            // Any solid block on that line shields the player, and the length is floored at 0.01.
            RayTraceResult wall = w.rayTraceBlocks(center, to.clone().normalize(),
                    Math.max(0.01, to.length()), FluidCollisionMode.NEVER, true);
            if (wall != null) continue;
            game.hit(m.owner, gv, body, Weapon.MINE);
        }
    }

    /**
     * Removes every display, then empties the list.
     */
    void clear() {
        for (Mine m : mines) if (m.display.isValid()) m.display.remove();
        mines.clear();
    }
}
