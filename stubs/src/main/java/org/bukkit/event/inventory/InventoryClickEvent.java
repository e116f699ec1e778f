// Stand-in for the Bukkit API (Minecraft server): a player clicks a slot of an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final HumanEntity who;
    private boolean cancelled;

    private InventoryType.SlotType slotType = InventoryType.SlotType.CONTAINER;

    /** A click on a slot of the given kind (armour, storage, hotbar). */
    public InventoryClickEvent(HumanEntity who, InventoryType.SlotType slotType) {
        this.who = who;
        this.slotType = slotType;
    }

    public HumanEntity getWhoClicked() { return who; }
    public InventoryType.SlotType getSlotType() { return slotType; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
