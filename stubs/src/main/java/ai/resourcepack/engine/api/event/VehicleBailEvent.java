// Stand-in for RP Engine: a rider is about to be thrown off a vehicle (a bad landing); cancelled, they stay on.
package ai.resourcepack.engine.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import ai.resourcepack.engine.api.Vehicle;

public class VehicleBailEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Vehicle vehicle;
    private final Player player;
    private boolean cancelled;

    public VehicleBailEvent(Vehicle vehicle, Player player) {
        this.vehicle = vehicle;
        this.player = player;
    }

    public Vehicle vehicle() { return vehicle; }
    public Player getPlayer() { return player; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override
    public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
