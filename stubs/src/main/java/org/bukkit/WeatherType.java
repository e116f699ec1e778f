// Stand-in for the Bukkit API (Minecraft server): the weather a player can be shown.
package org.bukkit;

public enum WeatherType {
    CLEAR, DOWNFALL
}
