// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Animals extends Mob implements Breedable {
    private boolean adult = true, ageLock;

    public boolean isAdult() { return adult; }
    public void setBaby() { adult = false; }
    public void setAgeLock(boolean lock) { ageLock = lock; }
}
