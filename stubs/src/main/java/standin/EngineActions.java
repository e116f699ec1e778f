// Stand-in server (Minecraft server): runner verbs for what RP Engine does on its own (vehicles, impacts).
package standin;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VehicleImpactArea;
import ai.resourcepack.engine.api.event.VehicleImpactEvent;

/**
 * Registers runner verbs that act for RP Engine. "vehicle" spawns a vehicle from a content id,
 * "mount" fires a cancellable enter event before seating the player, and "impact" fires an impact
 * event with outcomes built here: the vehicle stops dead against the struck face, and a second
 * vehicle is hit on the opposite face.
 */
final class EngineActions {
    private EngineActions() {
    }

    static void register(Host host) {
        // vehicle <ns:id> <player> | vehicle <ns:id> <x> <y> <z> [yaw] [world]
        Host.action("vehicle", (h, a) -> {
            ContentId id = ContentId.parse(a[0]).orElseThrow(() -> new IllegalArgumentException("bad id " + a[0]));
            Location at = a.length == 2 ? h.player(a[1]).getLocation() : h.location(h.server().getWorlds().get(0), a, 1);
            engine(h).vehicles().spawn(at, id).orElseThrow(() -> new IllegalArgumentException("no vehicle definition " + id));
        });
        // mount <player> <vN>: the player right-clicks the vehicle and takes a seat
        Host.action("mount", (h, a) -> {
            Player p = h.player(a[0]);
            Vehicle v = vehicle(h, a[1]);
            ai.resourcepack.engine.api.event.VehicleEnterEvent enter = new ai.resourcepack.engine.api.event.VehicleEnterEvent(v, p);
            h.server().getPluginManager().callEvent(enter);
            if (enter.isCancelled()) Out.print("engine> " + p.getName() + " may not ride " + v.label());
            else if (v.seat(p)) Out.print("engine> " + p.getName() + " rides " + v.label());
        });
        // impact <vN> <block|entity|vehicle> <speed> <front|rear|left|right|underside> [vM]
        Host.action("impact", (h, a) -> {
            Vehicle first = vehicle(h, a[0]);
            VehicleImpactEvent.Cause cause = VehicleImpactEvent.Cause.valueOf(a[1].toUpperCase(Locale.ROOT));
            double speed = Double.parseDouble(a[2]);
            VehicleImpactArea area = VehicleImpactArea.valueOf(a[3].toUpperCase(Locale.ROOT));
            Vehicle other = a.length > 4 ? vehicle(h, a[4]) : null;
            VehicleImpactEvent.Outcome one = outcome(first, area, speed);
            VehicleImpactEvent.Outcome two = other == null ? null : outcome(other, opposite(area), speed);
            VehicleImpactEvent event = new VehicleImpactEvent(cause, first.location(), one, two);
            h.server().getPluginManager().callEvent(event);
            Out.print("engine> impact " + first.label() + (other == null ? "" : " with " + other.label()) + " at " + speed + " blocks/s"
                    + (event.isCancelled() ? " (cancelled)" : ""));
        });
    }

    static RPEnginePlugin engine(Host h) {
        return (RPEnginePlugin) h.server().getPluginManager().getPlugin("RPEngine");
    }

    static Vehicle vehicle(Host h, String label) {
        return engine(h).vehicles().byNumber(Integer.parseInt(label.replaceFirst("^v", "")))
                .orElseThrow(() -> new IllegalArgumentException("no vehicle " + label));
    }

    /** The vehicle was moving into the hit face at the speed and stopped dead. */
    private static VehicleImpactEvent.Outcome outcome(Vehicle v, VehicleImpactArea area, double speed) {
        Location at = v.location();
        Vector forward = at.getDirection().setY(0).normalize();
        Vector right = new Vector(-forward.getZ(), 0, forward.getX());
        Vector normal = switch (area) {
            case FRONT -> forward.clone();
            case REAR -> forward.clone().multiply(-1);
            case LEFT -> right.clone().multiply(-1);
            case RIGHT -> right.clone();
            case UNDERSIDE -> new Vector(0, -1, 0);
            case TOP -> new Vector(0, 1, 0);
        };
        Vector velocity = normal.clone().multiply(speed);
        return new VehicleImpactEvent.Outcome(v, velocity, normal, speed, velocity.clone().multiply(-1), v.info().weight() * speed, area,
                null, 0.0);
    }

    private static VehicleImpactArea opposite(VehicleImpactArea area) {
        return switch (area) {
            case FRONT -> VehicleImpactArea.REAR;
            case REAR -> VehicleImpactArea.FRONT;
            case LEFT -> VehicleImpactArea.RIGHT;
            case RIGHT -> VehicleImpactArea.LEFT;
            case UNDERSIDE -> VehicleImpactArea.TOP;
            case TOP -> VehicleImpactArea.UNDERSIDE;
        };
    }
}
