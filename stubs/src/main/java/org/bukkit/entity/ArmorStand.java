// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    private boolean arms, basePlate = true;

    public void setArms(boolean arms) { this.arms = arms; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
}
