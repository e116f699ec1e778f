// Stand-in for the Bukkit API (Minecraft server): a painting on a wall.
package org.bukkit.entity;

public class Painting extends Hanging {
}
