// Stand-in for the Bukkit API (Minecraft server): an entity that grows up unless its age is locked.
package org.bukkit.entity;

public interface Breedable extends Ageable {
    void setAgeLock(boolean lock);
}
