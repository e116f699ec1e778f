// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Slime extends Mob {
    private int size = 1;

    public void setSize(int value) { this.size = value; }
}
