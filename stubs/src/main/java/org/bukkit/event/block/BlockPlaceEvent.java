// Stand-in for the Bukkit API (Minecraft server): a player is placing a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Block against;
    private final ItemStack item;
    private final Player player;
    private final EquipmentSlot hand;
    private boolean canBuild, cancelled;

    /**
     * Against block, item, build flag and hand are stored but not exposed here; Bukkit offers
     * getters for each.
     */
    public BlockPlaceEvent(Block placed, Block against, ItemStack item, Player player, boolean canBuild, EquipmentSlot hand) {
        super(placed);
        this.against = against;
        this.item = item;
        this.player = player;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public Player getPlayer() { return player; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override
    public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
