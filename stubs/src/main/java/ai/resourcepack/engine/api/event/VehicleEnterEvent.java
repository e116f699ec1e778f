// Stand-in for RP Engine: a player is about to take a seat in a vehicle; cancelling keeps them out.
package ai.resourcepack.engine.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import ai.resourcepack.engine.api.Vehicle;

public class VehicleEnterEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Vehicle vehicle;
    private final Player player;
    private boolean cancelled;

    public VehicleEnterEvent(Vehicle vehicle, Player player) {
        this.vehicle = vehicle;
        this.player = player;
    }

    public Vehicle vehicle() { return vehicle; }
    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
