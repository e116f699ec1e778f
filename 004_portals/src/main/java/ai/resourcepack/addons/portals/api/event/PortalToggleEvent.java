package ai.resourcepack.addons.portals.api.event;

import ai.resourcepack.addons.portals.api.PortalPair;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a portal is about to open again or shut. Cancel it to leave the portal as it is.
 */
public final class PortalToggleEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PortalPair pair;
    private final boolean opening;
    private final Player player;
    private boolean cancelled;

    public PortalToggleEvent(PortalPair pair, boolean opening, Player player) {
        this.pair = pair;
        this.opening = opening;
        this.player = player;
    }

    /** The pair being toggled. */
    public PortalPair pair() { return pair; }

    /** True when the pair opens again, false when it shuts. */
    public boolean opening() { return opening; }

    /** Who toggled it; null for the API and for expiry. */
    public Player player() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
