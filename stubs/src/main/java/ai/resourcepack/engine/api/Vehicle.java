// Stand-in for RP Engine: a vehicle, backed by a stand-in entity that carries its riders and data.
package ai.resourcepack.engine.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

import standin.Out;

public class Vehicle {
    private final int number;
    private final VehicleInfo info;
    private final Entity body = new Entity();
    private final Set<String> detached = new LinkedHashSet<>();
    private VehicleDamage damage = VehicleDamage.NONE;
    private double handlingSpeed = 1.0, handlingGrip = 1.0;
    private boolean enabled = true;

    Vehicle(int number, VehicleInfo info, Location at) {
        this.number = number;
        this.info = info;
        body.place(at.getWorld(), at);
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
        Vector v = body.getVelocity();
        if (v.lengthSquared() < 1.0e-6) return;
        body.moveTo(body.getLocation().add(v.clone().multiply(1 / 20.0)));
        body.setVelocity(v.multiply(0.9));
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

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
