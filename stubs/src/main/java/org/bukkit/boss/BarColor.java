// Stand-in for the Bukkit API (Minecraft server): boss bar colours.
package org.bukkit.boss;

public enum BarColor { WHITE }
