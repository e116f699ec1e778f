// Stand-in for the Bukkit API (Minecraft server): a player's arm animation.
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING }
