// Stand-in for the Bukkit API (Minecraft server): world difficulty.
package org.bukkit;

public enum Difficulty { PEACEFUL }
