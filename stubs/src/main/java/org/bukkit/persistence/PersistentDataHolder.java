// Stand-in for the Bukkit API (Minecraft server): something that carries persistent data.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
