// Stand-in for the Bukkit API (Minecraft server): the cooldown an item gets when used, and the group it shares.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;

public class UseCooldownComponent {
    private float seconds = 1;
    private NamespacedKey group;

    public float getCooldownSeconds() { return seconds; }
    public void setCooldownSeconds(float seconds) { this.seconds = seconds; }
    public NamespacedKey getCooldownGroup() { return group; }
    public void setCooldownGroup(NamespacedKey group) { this.group = group; }
}
