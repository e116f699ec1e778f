// Stand-in for the Bukkit API (Minecraft server): an entity that is a baby or an adult.
package org.bukkit.entity;

public interface Ageable {
    boolean isAdult();

    void setBaby();
}
