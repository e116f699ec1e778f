// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public void setTarget(LivingEntity target) { this.target = target; }
}
