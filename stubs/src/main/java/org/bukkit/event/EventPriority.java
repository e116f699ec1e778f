// Stand-in for the Bukkit API (Minecraft server): the order listeners are called in.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
