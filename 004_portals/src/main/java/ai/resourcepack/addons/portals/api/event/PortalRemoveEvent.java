package ai.resourcepack.addons.portals.api.event;

import ai.resourcepack.addons.portals.api.PortalPair;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a portal is about to be removed for good. Cancel it to keep the portal.
 */
public final class PortalRemoveEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PortalPair pair;
    private final Player player;
    private boolean cancelled;

    public PortalRemoveEvent(PortalPair pair, Player player) {
        this.pair = pair;
        this.player = player;
    }

    /** The pair being removed. */
    public PortalPair pair() { return pair; }

    /** Who removed it; null for the API and for expiry. */
    public Player player() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
