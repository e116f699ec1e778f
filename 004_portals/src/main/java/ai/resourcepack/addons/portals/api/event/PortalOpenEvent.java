package ai.resourcepack.addons.portals.api.event;

import ai.resourcepack.addons.portals.api.PortalPlace;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a portal is about to open. Cancel it to refuse the portal.
 */
public final class PortalOpenEvent extends Event implements Cancellable {

    /**
     * Bukkit needs the static getHandlerList next to getHandlers, both returning the same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PortalPlace here;
    private final PortalPlace there;
    private final UUID owner;
    private final Player player;
    /**
     * Starts uncancelled; the opener checks this flag after the event is fired.
     */
    private boolean cancelled;

    public PortalOpenEvent(PortalPlace here, PortalPlace there,
                           UUID owner, Player player) {
        this.here = here;
        this.there = there;
        this.owner = owner;
        // All values are stored as passed, without copies; locations inside the places stay
        // mutable.
        this.player = player;
    }

    /** The near end, as requested. */
    public PortalPlace here() { return here; }

    /** The far end, as requested. */
    public PortalPlace there() { return there; }

    /** The prospective owner. */
    public UUID owner() { return owner; }

    /** The opener. */
    public Player player() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
