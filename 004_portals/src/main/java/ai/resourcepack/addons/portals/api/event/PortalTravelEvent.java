package ai.resourcepack.addons.portals.api.event;

import ai.resourcepack.addons.portals.api.PortalPair;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a player travels through a portal. Cancel it to keep them
 * in place, or redirect {@link #to} to send them somewhere else.
 */
public final class PortalTravelEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PortalPair pair;
    private final boolean intoHere;
    /**
     * Stored as a copy on every write and handed out as a copy on every read, so listeners can
     * only change it through to(Location).
     */
    private Location to;
    private boolean cancelled;

    public PortalTravelEvent(Player player, PortalPair pair,
                             boolean intoHere, Location to) {
        // PlayerEvent holds the travelling player, available through getPlayer().
        super(player);
        this.pair = pair;
        this.intoHere = intoHere;
        // The constructor keeps the caller's instance, not a clone.
        this.to = to;
    }

    /** The pair they stepped into. */
    public PortalPair pair() { return pair; }
    /** The intoHere flag of this crossing. */
    public boolean intoHere() { return intoHere; }
    /** Where they will arrive.
     *  A copy; change it through {@link #to(Location)}. */
    public Location to() { return to.clone(); }

    /** Redirect the arrival; a copy of the location is kept. */
    public void to(Location to) { this.to = to.clone(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
