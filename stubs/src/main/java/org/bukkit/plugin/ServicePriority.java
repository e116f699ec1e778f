// Stand-in for the Bukkit API (Minecraft server): the priority of a registered service.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
