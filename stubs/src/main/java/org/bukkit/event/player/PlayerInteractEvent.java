// Stand-in for the Bukkit API (Minecraft server): a player clicked the air or a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event.Result;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block block;
    private final BlockFace face;
    /**
     * Always HAND in this stub; Bukkit's constructor takes the hand, which can be the off hand.
     */
    private final EquipmentSlot hand = EquipmentSlot.HAND;
    private Result useBlock, useItem = Result.DEFAULT;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        super(who);
        this.action = action;
        this.item = item;
        this.block = clickedBlock;
        this.face = clickedFace;
        this.useBlock = clickedBlock == null || clickedBlock.getType().isAir() ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return block; }
    public BlockFace getBlockFace() { return face; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Result result) { useBlock = result; }
    public Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Result result) { useItem = result; }

    @Override
    public boolean isCancelled() { return useBlock == Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY : useBlock == Result.DENY ? Result.DEFAULT : useBlock);
        setUseItemInHand(cancel ? Result.DENY : useItem == Result.DENY ? Result.DEFAULT : useItem);
    }
    @Override
    public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
