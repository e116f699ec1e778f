// Stand-in for the Bukkit API (Minecraft server): how an item is worn (slot, camera overlay, swapping, sound).
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Bukkit's EquippableComponent is an interface with a getter for each setting; this stub reads
 * back only the slot.
 */
public class EquippableComponent {
    private EquipmentSlot slot = EquipmentSlot.HAND;
    private NamespacedKey cameraOverlay;
    private boolean swappable = true, dispensable = true, damageOnHurt = true;
    private Sound equipSound;

    public EquipmentSlot getSlot() { return slot; }
    public void setSlot(EquipmentSlot slot) { this.slot = slot; }
    public void setCameraOverlay(NamespacedKey key) { this.cameraOverlay = key; }
    public void setSwappable(boolean swappable) { this.swappable = swappable; }
    public void setDispensable(boolean dispensable) { this.dispensable = dispensable; }
    public void setDamageOnHurt(boolean damage) { this.damageOnHurt = damage; }
    public void setEquipSound(Sound sound) { this.equipSound = sound; }
}
