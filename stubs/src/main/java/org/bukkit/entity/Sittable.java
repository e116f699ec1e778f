// Stand-in for the Bukkit API (Minecraft server): an animal that can sit.
package org.bukkit.entity;

public interface Sittable {
    boolean isSitting();

    void setSitting(boolean sitting);
}
