// Stand-in for the Bukkit API (Minecraft server): a dropped item lying in the world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack item;

    public ItemStack getItemStack() { return item; }
    public void setItemStack(ItemStack item) { this.item = item.clone(); }

    @Override
    public String getName() {
        return item == null ? super.getName() : item.getType().name().toLowerCase(java.util.Locale.ROOT);
    }
}
