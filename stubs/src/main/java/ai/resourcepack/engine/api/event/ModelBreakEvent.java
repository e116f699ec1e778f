// Stand-in for RP Engine: a player is about to break a placed model; cancelled, it stays.
package ai.resourcepack.engine.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import ai.resourcepack.engine.api.ContentId;

public class ModelBreakEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final ContentId model;
    private final Location location;
    private final Player player;
    /** Whether the model's item comes back. */
    private final boolean drops;
    private boolean cancelled;

    public ModelBreakEvent(ContentId model, Location location, Player player, boolean drops) {
        this.model = model;
        this.location = location;
        this.player = player;
        this.drops = drops;
    }

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override
    public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
