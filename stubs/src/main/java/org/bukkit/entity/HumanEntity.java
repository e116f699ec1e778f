// Stand-in for the Bukkit API (Minecraft server): a human (players), with an inventory and a game mode.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private GameMode gameMode = GameMode.SURVIVAL;

    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }
    /** No inventory window opens in the stand-in, so nothing is held on the cursor and closing has nothing to close. */
    public void setItemOnCursor(org.bukkit.inventory.ItemStack item) { }
    public void closeInventory() { }
}
