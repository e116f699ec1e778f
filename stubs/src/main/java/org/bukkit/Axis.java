// Stand-in for the Bukkit API (Minecraft server): the three axes.
package org.bukkit;

public enum Axis {
    X, Y, Z
}
