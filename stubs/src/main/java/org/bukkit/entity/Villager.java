// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

/**
 * Setters only store fields here; Bukkit's Villager is an interface changing the live entity.
 */
public class Villager extends Animals {
    private Type type = Type.PLAINS;

    public void setVillagerType(Type value) { this.type = value; }
    private Profession profession = Profession.NONE;

    public void setProfession(Profession value) { this.profession = value; }

    public enum Type implements org.bukkit.Keyed {
        DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA;

        @Override public org.bukkit.NamespacedKey getKey() { return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
    }

    public enum Profession implements org.bukkit.Keyed {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH;

        @Override public org.bukkit.NamespacedKey getKey() { return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
    }
}
