// Stand-in for the Bukkit API (Minecraft server): a player drags items across an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Carries only the clicker; Bukkit's extends InventoryInteractEvent and lists dragged slots and
 * items.
 */
public class InventoryDragEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final HumanEntity who;
    private boolean cancelled;

    public InventoryDragEvent(HumanEntity who) {
        this.who = who;
    }

    public HumanEntity getWhoClicked() { return who; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
