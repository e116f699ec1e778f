// Stand-in for the Bukkit API (Minecraft server): a firework rocket with its effects.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends Entity {
    private FireworkMeta meta = (FireworkMeta) standin.Meta.forType(Material.FIREWORK_ROCKET);

    public FireworkMeta getFireworkMeta() { return (FireworkMeta) meta.clone(); }
    public void setFireworkMeta(FireworkMeta meta) { this.meta = (FireworkMeta) meta.clone(); }
}
