// Stand-in for the Bukkit API (Minecraft server): the player game modes.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
