// Stand-in for RP Engine: a player is about to place a model (from its item) on a block; cancelled, nothing is placed.
package ai.resourcepack.engine.api.event;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import ai.resourcepack.engine.api.ContentId;

public class ModelPlaceEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final ContentId model;
    private final Block block;
    private boolean cancelled;

    public ModelPlaceEvent(Player player, ContentId model, Block block) {
        this.player = player;
        this.model = model;
        this.block = block;
    }

    public Player getPlayer() { return player; }
    public ContentId model() { return model; }
    /** The block the model goes in. */
    public Block block() { return block; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override
    public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
