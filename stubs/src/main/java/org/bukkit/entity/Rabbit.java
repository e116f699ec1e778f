// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Rabbit extends Animals {
    private Type type = Type.BROWN;

    public void setRabbitType(Type value) { this.type = value; }

    public enum Type { BROWN, WHITE, BLACK, BLACK_AND_WHITE, GOLD, SALT_AND_PEPPER, THE_KILLER_BUNNY }
}
