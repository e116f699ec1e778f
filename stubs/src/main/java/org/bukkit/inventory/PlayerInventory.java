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

    public HumanEntity getHolder() { return holder; }
    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    public ItemStack getItemInMainHand() { return orAir(slots[held]); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItemInOffHand() { return orAir(slots[OFF_HAND]); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    public ItemStack getHelmet() { return slots[HELMET]; }
    public void setHelmet(ItemStack item) { setItem(HELMET, item); }
    public ItemStack getChestplate() { return slots[CHESTPLATE]; }
    public void setChestplate(ItemStack item) { setItem(CHESTPLATE, item); }
    public ItemStack getLeggings() { return slots[LEGGINGS]; }
    public void setLeggings(ItemStack item) { setItem(LEGGINGS, item); }
    public ItemStack getBoots() { return slots[BOOTS]; }
    public void setBoots(ItemStack item) { setItem(BOOTS, item); }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {slots[BOOTS], slots[LEGGINGS], slots[CHESTPLATE], slots[HELMET]};
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, items != null && i < items.length ? items[i] : null);
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getItemInMainHand();
            case OFF_HAND -> getItemInOffHand();
            case HEAD -> orAir(getHelmet());
            case CHEST -> orAir(getChestplate());
            case LEGS -> orAir(getLeggings());
            case FEET -> orAir(getBoots());
            default -> orAir(null);
        };
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        switch (slot) {
            case HAND -> setItemInMainHand(item);
            case OFF_HAND -> setItemInOffHand(item);
            case HEAD -> setHelmet(item);
            case CHEST -> setChestplate(item);
            case LEGS -> setLeggings(item);
            case FEET -> setBoots(item);
            default -> { }
        }
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }
}
