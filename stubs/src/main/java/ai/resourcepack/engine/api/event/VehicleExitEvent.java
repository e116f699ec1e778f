// Stand-in for RP Engine: a rider has left a vehicle (stepped off or thrown off).
package ai.resourcepack.engine.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import ai.resourcepack.engine.api.Vehicle;

public class VehicleExitEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Vehicle vehicle;
    private final Player player;

    public VehicleExitEvent(Vehicle vehicle, Player player) {
        this.vehicle = vehicle;
        this.player = player;
    }

    public Vehicle vehicle() { return vehicle; }
    @Override
    public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
