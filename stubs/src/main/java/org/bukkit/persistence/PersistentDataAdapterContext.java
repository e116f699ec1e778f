// Stand-in for the Bukkit API (Minecraft server): creates nested data containers.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
