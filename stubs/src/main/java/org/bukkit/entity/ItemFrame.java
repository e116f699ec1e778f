// Stand-in for the Bukkit API (Minecraft server): an item frame on a wall.
package org.bukkit.entity;

public class ItemFrame extends Hanging {
    private org.bukkit.inventory.ItemStack item;
    private boolean fixed, visible = true;

    public org.bukkit.inventory.ItemStack getItem() { return item == null ? new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR) : item.clone(); }
    public void setItem(org.bukkit.inventory.ItemStack item, boolean playSound) { this.item = item == null ? null : item.clone(); }
    /** A fixed frame cannot be turned, nor its item taken. */
    public boolean isFixed() { return fixed; }
    public void setFixed(boolean fixed) { this.fixed = fixed; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
