// Stand-in for the Bukkit API (Minecraft server): the entity attributes the addons read and modify.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH, MOVEMENT_SPEED, JUMP_STRENGTH }
