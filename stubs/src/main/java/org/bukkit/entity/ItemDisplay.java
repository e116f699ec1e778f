// Stand-in for the Bukkit API (Minecraft server): a display entity showing an item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public ItemStack getItemStack() { return item; }
    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }

    public enum ItemDisplayTransform {
        NONE
    }
}
