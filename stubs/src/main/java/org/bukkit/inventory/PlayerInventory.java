// Stand-in for the Bukkit API (Minecraft server): a player's 36 storage slots, armour and off hand.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private final HumanEntity holder;
    private int held;

    public PlayerInventory(HumanEntity holder) {
        super(41);
        this.holder = holder;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    public ItemStack getItemInMainHand() { return orAir(slots[held]); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItemInOffHand() { return orAir(slots[OFF_HAND]); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    /**
     * Like setItem, these store the given object, not a copy as the server does.
     */
    public void setHelmet(ItemStack item) { setItem(HELMET, item); }
    public void setChestplate(ItemStack item) { setItem(CHESTPLATE, item); }
    public void setLeggings(ItemStack item) { setItem(LEGGINGS, item); }
    public void setBoots(ItemStack item) { setItem(BOOTS, item); }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }
}
