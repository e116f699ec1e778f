// Stand-in for the Bukkit API (Minecraft server): the sound volume channels.
package org.bukkit;

public enum SoundCategory { MASTER, BLOCKS, PLAYERS }
