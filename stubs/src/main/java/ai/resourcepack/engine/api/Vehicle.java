// Stand-in for RP Engine: a vehicle, backed by a stand-in entity that carries its riders and data.
package ai.resourcepack.engine.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

import ai.resourcepack.engine.api.event.VehicleExitEvent;

import standin.Out;

public class Vehicle {
    private final int number;
    private final VehicleInfo info;
    private final Entity body = new Entity();
    private final Set<String> detached = new LinkedHashSet<>();
    private VehicleDamage damage = VehicleDamage.NONE;
    private double handlingSpeed = 1.0, handlingGrip = 1.0;
    private boolean enabled = true;
    // Riding: the engine carries the vehicle along its heading at its speed; the driver's keys turn it and jump.
    private static final int AIR_TICKS = 12;
    private static final double TURN = 4.0, ROLLING = 0.995;
    private VehicleInput input = VehicleInput.NONE;
    private double speed, heading, limit;
    private Vector flight = new Vector();
    private int airTicks;
    private boolean wall, jumpHeld;

    Vehicle(int number, VehicleInfo info, Location at) {
        this.number = number;
        this.info = info;
        body.place(at.getWorld(), at);
        heading = at.getYaw();
    }

    /** The number the runner names this vehicle by (v1, v2...). */
    public int number() { return number; }
    public String label() { return "v" + number; }
    public UUID uniqueId() { return body.getUniqueId(); }
    public ContentId id() { return info.id(); }
    public VehicleInfo info() { return info; }
    public Entity entity() { return body; }
    public Location location() { return body.isValid() ? body.getLocation() : null; }
    public boolean isValid() { return body.isValid(); }
    public PersistentDataContainer data() { return body.getPersistentDataContainer(); }

    public List<Player> occupants() {
        List<Player> out = new ArrayList<>();
        for (Entity e : body.getPassengers()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public boolean isEmpty() { return body.isEmpty(); }

    /** Seats a player (the engine does this when a player right-clicks the vehicle). */
    public boolean seat(Player player) {
        return body.addPassenger(player);
    }

    public boolean remove() {
        if (!body.isValid()) return false;
        body.remove();
        return true;
    }

    void tick() {
        ride();
        Vector v = body.getVelocity();
        // What a push gives upwards is flight; what it gives sideways fades once on the ground.
        fall += v.getY();
        v.setY(0);
        if (v.lengthSquared() >= 1.0e-6) body.moveTo(body.getLocation().add(v.clone().multiply(1 / 20.0)));
        body.setVelocity(aloft || fall > 0 ? v : v.multiply(0.9));
        settle();
    }

    /** A motor's top speed when no limit is set, blocks/s; gravity, blocks/s². */
    private static final double TOP_SPEED = 20, GRAVITY = 28;
    private double fall;
    private boolean aloft;

    /** Gravity: it climbs a step of up to 0.6, falls when nothing holds it up, and lands on what it meets. */
    private void settle() {
        if (!body.isValid()) return;
        Location at = body.getLocation();
        double ground = groundAt(at, at.getY() + 0.6);
        if (fall <= 0 && at.getY() <= ground + 1.0e-3) {
            // On the ground, or in a step it climbs.
            fall = 0;
            aloft = false;
            if (at.getY() < ground) body.moveTo(at.add(0, ground - at.getY(), 0));
            return;
        }
        double y = at.getY() + fall / 20;
        fall -= GRAVITY / 20;
        aloft = y > ground;
        if (!aloft) {
            y = ground;
            fall = 0;
        }
        at.setY(y);
        body.moveTo(at);
        if (at.getY() < at.getWorld().getMinHeight() - 64) remove();
    }

    /** The top of the highest block one can stand on at or below the height at that spot; far below when none. */
    private static double groundAt(Location at, double below) {
        for (int y = (int) Math.floor(below); y >= at.getWorld().getMinHeight(); y--) {
            org.bukkit.block.Block b = at.getWorld().getBlockAt(at.getBlockX(), y, at.getBlockZ());
            if (b.getType().isSolid()) return b.getBoundingBox().getMaxY();
        }
        return at.getWorld().getMinHeight() - 1000;
    }

    public void applyImpulse(Vector velocity, double spin) {
        body.setVelocity(body.getVelocity().add(velocity));
        Out.print("engine> " + label() + ": pushed by " + fmt(velocity.length()) + " blocks/s, spin " + fmt(spin));
    }

    public void scuff(VehicleImpactArea area, Vector localPoint, double strength) {
        Out.print("engine> " + label() + ": scuffed " + area.name().toLowerCase(Locale.ROOT) + " (strength " + fmt(strength) + ")");
    }

    public Iterable<String> parts() {
        List<String> out = new ArrayList<>(info.parts().keySet());
        out.removeAll(detached);
        return out;
    }

    public Vector partOffset(String bone) {
        Vector at = info.parts().get(bone);
        return at == null ? null : at.clone();
    }

    public Set<String> detachedParts() { return Set.copyOf(detached); }

    public void detachPart(String bone, Vector momentum, double spin, long despawnTicks) {
        if (!info.parts().containsKey(bone) || !detached.add(bone)) return;
        Out.print("engine> " + label() + ": part " + bone + " thrown off at " + fmt(momentum.length()) + " blocks/s (debris for "
                + despawnTicks + " ticks)");
    }

    public void setHandling(double speed, double grip) {
        if (speed != handlingSpeed || grip != handlingGrip) Out.print("engine> " + label() + ": handling " + fmt(speed) + ", grip " + fmt(grip));
        handlingSpeed = speed;
        handlingGrip = grip;
    }

    public double[] handling() { return new double[] {handlingSpeed, handlingGrip}; }
    public VehicleDamage damage() { return damage; }

    public void setDamage(VehicleDamage damage) {
        this.damage = damage;
        Out.print("engine> " + label() + ": damage " + (damage.none() ? "cleared" : "engine " + fmt(damage.enginePower())
                + ", wheels " + damage.wheels().values().stream().map(Vehicle::fmt).toList() + ", drag " + fmt(damage.drag())));
    }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        Out.print("engine> " + label() + ": " + (enabled ? "enabled" : "disabled"));
    }

    /** Shows a status line to the occupants; '&' colour codes are translated. */
    public void showStatus(String text) {
        String shown = ChatColor.translateAlternateColorCodes('&', text);
        for (Player p : occupants()) Out.to(p.getName(), "status", shown);
    }

    public Optional<Player> driver() {
        List<Player> riders = occupants();
        return riders.isEmpty() ? Optional.empty() : Optional.of(riders.get(0));
    }

    /** The driver's keys; the engine reads them each tick. */
    public VehicleInput input() { return input; }
    public void drive(VehicleInput input) { this.input = input == null ? VehicleInput.NONE : input; }

    /** The entity that is the vehicle's body. */
    public Entity chassis() { return body; }

    /** Velocity in blocks a second: along the heading, or the flight, plus pushes. */
    public Vector velocity() {
        return (airTicks > 0 ? flight.clone() : direction(heading).multiply(speed)).add(body.getVelocity());
    }

    /** How deep it is in water, 0 to 1. */
    public double submersion() {
        Location at = location();
        return at == null ? 0 : at.getBlock().isLiquid() ? 1 : at.clone().add(0, 0.5, 0).getBlock().isLiquid() ? 0.5 : 0;
    }

    /** A spot on the vehicle: to its right, up and forward of its origin. */
    public Location pointOn(double right, double up, double forward) {
        Vector f = direction(heading);
        return location().add(f.getX() * forward - f.getZ() * right, up, f.getZ() * forward + f.getX() * right);
    }

    /** The seat a player has: its number, from 0. */
    public Optional<Integer> seatOf(Player player) {
        int i = body.getPassengers().indexOf(player);
        return i < 0 ? Optional.empty() : Optional.of(i);
    }

    public void eject(Player player) { exit(player); }

    public void ejectAll() { occupants().forEach(this::exit); }

    /** Carries an entity (a figure) in a seat. */
    public void carry(Entity entity, int seat) { body.addPassenger(entity); }

    public void undress(Player occupant) {
        Out.print("engine> " + occupant.getName() + " on " + label() + ": emote ended");
    }

    /** Plays one of the vehicle's animations; rest() goes back to none. */
    public void perform(String animation) { }

    public void rest() { }

    public boolean is(VehicleState state) {
        boolean moving = Math.abs(speed) > 0.05;
        return switch (state) {
            case AIRBORNE -> airTicks > 0 || aloft;
            case TURNING -> airTicks == 0 && moving && input.left() != input.right();
            case REVERSING -> speed < -0.05;
            case MOVING -> moving;
            case IDLE -> airTicks == 0 && !moving;
        };
    }

    /** Speed over the ground, blocks/s, never negative (REVERSING tells the direction). */
    public double groundSpeed() { return Math.abs(speed); }
    /** Where the vehicle points, in degrees as Location yaw (0 = +Z, 90 = -X). */
    public double heading() { return heading; }
    public boolean wallRiding() { return wall; }

    /** Adds speed along the heading (negative: backwards), within the speed limit. */
    public void nudge(double delta) {
        speed = capped(speed + delta);
    }

    public void spin(double degrees) {
        heading = (heading + degrees) % 360;
        Out.print("engine> " + label() + ": spins " + fmt(degrees) + " degrees");
    }

    /** 0 lifts the limit. */
    public void setSpeedLimit(double limit) {
        this.limit = limit;
        speed = capped(speed);
        Out.print("engine> " + label() + ": " + (limit > 0 ? "speed limit " + fmt(limit) : "no speed limit"));
    }

    private double capped(double s) {
        return limit > 0 ? Math.max(-limit, Math.min(limit, s)) : s;
    }

    /** Plays an emote on an occupant. */
    public void dress(Player occupant, String emote) {
        Out.print("engine> " + occupant.getName() + " on " + label() + ": emote " + emote);
    }

    /** Dresses an occupant in a variant of the vehicle's seat poses (null: the plain ones). */
    public void dressVariant(Player occupant, String variant) {
        Out.print("engine> " + occupant.getName() + " on " + label() + ": " + (variant == null ? "plain" : variant) + " poses");
    }

    /** Keeps an occupant seated through bumps. */
    public void holdOccupant(Player occupant, boolean hold) {
        Out.print("engine> " + label() + (hold ? " holds " : " lets go of ") + occupant.getName());
    }

    /** Turns an occupant on the seat, degrees from the heading. */
    public void turnOccupant(Player occupant, double yaw) {
        Out.print("engine> " + occupant.getName() + " on " + label() + ": faces " + fmt(yaw));
    }

    /** An occupant steps or is thrown off. */
    public void exit(Player occupant) {
        if (!body.getPassengers().contains(occupant)) return;
        body.removePassenger(occupant);
        input = VehicleInput.NONE;
        Bukkit.getPluginManager().callEvent(new VehicleExitEvent(this, occupant));
        Out.print("engine> " + occupant.getName() + " leaves " + label());
    }

    /** One tick of riding: turn, jump or ride a wall with the keys, roll on. */
    private void ride() {
        Location at = body.getLocation();
        boolean jump = input.jump();
        wall = jump && airTicks == 0 && besideWall(at);
        if (airTicks > 0) {
            // Landing: what the flight carries along the new heading is the speed.
            if (--airTicks == 0) speed = capped(flight.dot(direction(heading)));
        } else if (jump && !jumpHeld && !wall) {
            airTicks = AIR_TICKS;
            flight = direction(heading).multiply(speed);
        } else if (input.left() != input.right() && !wall && enabled) {
            heading = (heading + (input.left() ? -TURN : TURN)) % 360;
        }
        jumpHeld = jump;
        if (airTicks == 0) speed *= ROLLING;
        // A motor pulls with the throttle up to the limit (or its top speed); off the throttle it slows down.
        double power = info.power();
        if (power > 0 && airTicks == 0 && !aloft) {
            double top = limit > 0 ? limit : TOP_SPEED, pull = power * input.throttle() / 20;
            if (pull > 0 && speed < top) speed = Math.min(top, speed + pull);
            else if (pull < 0) speed = Math.max(-top / 3, speed + pull);
            else if (pull == 0) speed *= 0.95;
        }
        if (!enabled) speed = 0;
        Vector v = airTicks > 0 ? flight : direction(heading).multiply(speed);
        if (v.lengthSquared() < 1.0e-6) return;
        Location to = at.add(v.clone().multiply(1 / 20.0));
        // A wall (ground higher than a step) stops it.
        if (groundAt(to, body.getLocation().getY() + 0.6) > body.getLocation().getY() + 0.6) {
            speed = 0;
            return;
        }
        to.setYaw((float) heading);
        body.moveTo(to);
    }

    private static boolean besideWall(Location at) {
        int x = at.getBlockX(), y = at.getBlockY(), z = at.getBlockZ();
        return at.getWorld().typeAt(x + 1, y, z).isSolid() || at.getWorld().typeAt(x - 1, y, z).isSolid()
                || at.getWorld().typeAt(x, y, z + 1).isSolid() || at.getWorld().typeAt(x, y, z - 1).isSolid();
    }

    private static Vector direction(double yaw) {
        double r = Math.toRadians(yaw);
        return new Vector(-Math.sin(r), 0, Math.cos(r));
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
