// Stand-in for the Bukkit API (Minecraft server): the slots an attribute modifier applies in.
package org.bukkit.inventory;

public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup();

    private EquipmentSlotGroup() {}
}
