// Stand-in for the Bukkit API (Minecraft server): an item frame on a wall.
package org.bukkit.entity;

public class ItemFrame extends Hanging {
}
