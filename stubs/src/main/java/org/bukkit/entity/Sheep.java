// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Sheep extends Animals implements org.bukkit.material.Colorable {
    private org.bukkit.DyeColor color = org.bukkit.DyeColor.WHITE;

    public void setColor(org.bukkit.DyeColor value) { this.color = value; }
}
