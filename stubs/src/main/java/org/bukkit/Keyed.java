// Stand-in for the Bukkit API (Minecraft server): a thing with a namespaced key, as registries hold.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
