// Stand-in for the Bukkit API (Minecraft server): makes items from their string form ("minecraft:stone[...]").
package org.bukkit.inventory;

public class ItemFactory {
    public ItemStack createItemStack(String input) {
        return standin.ItemComponents.createItemStack(input);
    }
}
