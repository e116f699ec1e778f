// Stand-in for the Bukkit API (Minecraft server): marks a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
