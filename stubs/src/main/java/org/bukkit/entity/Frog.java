// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Frog extends Animals {
}
