// Stand-in for the Bukkit API (Minecraft server): boss bar styles.
package org.bukkit.boss;

public enum BarStyle { SOLID }
