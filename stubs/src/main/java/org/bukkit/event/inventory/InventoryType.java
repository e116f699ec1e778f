// Stand-in for the Bukkit API (Minecraft server): kinds of inventory slots.
package org.bukkit.event.inventory;

public enum InventoryType {
    PLAYER;

    public enum SlotType { ARMOR, CONTAINER, QUICKBAR }
}
