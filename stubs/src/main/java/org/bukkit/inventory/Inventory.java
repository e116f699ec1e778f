// Stand-in for the Bukkit API (Minecraft server): a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    protected final ItemStack[] slots;

    public Inventory(int size) {
        this.slots = new ItemStack[size];
    }

    public ItemStack getItem(int index) { return slots[index]; }
    /**
     * Keeps the given object itself, so later changes to it show in the slot; the server stores a
     * copy.
     */
    public void setItem(int index, ItemStack item) { slots[index] = item == null || item.isEmpty() ? null : item; }
    public ItemStack[] getContents() { return slots.clone(); }

    public void setContents(ItemStack[] items) {
        // Items past the inventory's size are dropped silently; the server throws instead.
        for (int i = 0; i < slots.length; i++) setItem(i, items != null && i < items.length ? items[i] : null);
    }

    /** The slots {@link #addItem} fills, in the order it fills them. */
    protected int storageSize() {
        return slots.length;
    }

    public void clear() { java.util.Arrays.fill(slots, null); }

    /** Adds the items, topping up similar stacks first; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            if (item == null || item.isEmpty()) continue;
            int remaining = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack s = slots[i];
                if (s != null && s.isSimilar(item) && s.getAmount() < max) {
                    int moved = Math.min(remaining, max - s.getAmount());
                    s.setAmount(s.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (slots[i] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(remaining, max));
                    slots[i] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(n, rest);
            }
        }
        return left;
    }
}
