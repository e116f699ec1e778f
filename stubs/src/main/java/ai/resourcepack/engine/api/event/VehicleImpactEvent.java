// Stand-in for RP Engine: fired when a vehicle hits something (a block, an entity or another vehicle).
package ai.resourcepack.engine.api.event;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.util.Vector;

import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VehicleImpactArea;

public class VehicleImpactEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Cause cause;
    private final Location point;
    private final Outcome first, second;
    private boolean cancelled;

    public VehicleImpactEvent(Cause cause, Location point, Outcome first, Outcome second) {
        this.cause = cause;
        this.point = point;
        this.first = first;
        this.second = second;
    }

    public Cause cause() { return cause; }
    public Location point() { return point.clone(); }
    public Outcome first() { return first; }
    /** The other vehicle's side, or null when only one vehicle took part. */
    public Outcome second() { return second; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override
    public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }

    public enum Cause {
        BLOCK, ENTITY, VEHICLE
    }

    /**
     * One vehicle's side of an impact: its velocity before it, the unit normal pointing from the vehicle
     * toward the contact, the closing speed, the velocity change and impulse it took, the face hit, the
     * local contact point (null when unknown) and the change of spin.
     */
    public record Outcome(Vehicle vehicle, Vector velocity, Vector normal, double closingSpeed, Vector velocityChange, double impulse,
                          VehicleImpactArea area, Vector contactOffset, double spinChange) {
    }
}
