// Stand-in for the Bukkit API (Minecraft server): the kind of terrain a new world gets.
package org.bukkit;

public enum WorldType { FLAT }
