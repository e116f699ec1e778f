// Stand-in server (Minecraft server): moves mobs someone set moving (a velocity), one server tick at a time:
// gravity while they move, blocked by solid blocks, landing on the ground, slowed by friction until they rest.
package standin;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class Physics {
    private static final double GRAVITY = 0.08, AIR = 0.98, GROUND = 0.546;

    private Physics() {
    }

    /** One tick for every mob in motion; players move by the runner's lines, riders with their vehicle. */
    static void step(Server server) {
        for (World world : server.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (!(e instanceof LivingEntity) || e instanceof Player || e.isInsideVehicle() || !e.isValid()) continue;
                Vector v = e.getVelocity();
                if (v.lengthSquared() < 1e-9) continue;
                move(world, e, v);
            }
        }
    }

    private static void move(World world, Entity e, Vector v) {
        Location at = e.getLocation();
        Location to = at.clone().add(v.getX(), 0, v.getZ());
        // Feet or head in a solid block: it does not go that way.
        if (solid(to.getBlock()) || solid(to.clone().add(0, 1, 0).getBlock())) to = at.clone();
        double y = at.getY() + v.getY(), vy = v.getY() - GRAVITY;
        boolean ground = false;
        Block under = world.getBlockAt(to.getBlockX(), (int) Math.floor(y - 1e-6), to.getBlockZ());
        if (v.getY() <= 0 && solid(under)) {
            y = under.getBoundingBox().getMaxY();
            vy = 0;
            ground = true;
        } else if (v.getY() > 0 && solid(world.getBlockAt(to.getBlockX(), (int) Math.floor(y + e.getHeight()), to.getBlockZ()))) {
            y = at.getY();
            vy = 0;
        }
        to.setY(y);
        e.moveTo(to);
        e.setOnGround(ground);
        double f = ground ? GROUND : AIR;
        Vector next = new Vector(v.getX() * f, ground ? 0 : vy, v.getZ() * f);
        if (Math.abs(next.getX()) < 0.003 && Math.abs(next.getZ()) < 0.003 && ground) next = new Vector();
        e.setVelocity(next);
    }

    private static boolean solid(Block b) {
        return b.getType().isSolid();
    }
}
