// Stand-in for the Bukkit API (Minecraft server): a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();

    default boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) != null;
    }

    default Player getPlayer() {
        return Bukkit.getPlayer(getUniqueId());
    }
}
