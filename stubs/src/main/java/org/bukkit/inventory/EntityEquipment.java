// Stand-in for the Bukkit API (Minecraft server): what a mob wears and holds.
package org.bukkit.inventory;

public class EntityEquipment {
    private ItemStack helmet, chestplate, leggings, boots, mainHand, offHand;

    private static ItemStack copy(ItemStack item) { return item == null ? null : item.clone(); }

    public void setHelmet(ItemStack item) { helmet = copy(item); }
    public void setChestplate(ItemStack item) { chestplate = copy(item); }
    public void setLeggings(ItemStack item) { leggings = copy(item); }
    public void setBoots(ItemStack item) { boots = copy(item); }
    /**
     * Gives null when nothing is held, unlike the server, which gives an air stack.
     */
    public ItemStack getItemInMainHand() { return copy(mainHand); }
    public void setItemInMainHand(ItemStack item) { mainHand = copy(item); }
    public void setItemInOffHand(ItemStack item) { offHand = copy(item); }
}
