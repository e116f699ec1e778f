// Stand-in for the Bukkit API (Minecraft server): thrown when a disabled plug-in schedules or registers.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
