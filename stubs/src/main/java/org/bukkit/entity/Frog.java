// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Frog extends Animals {
    private Variant variant = Variant.TEMPERATE;

    public void setVariant(Variant value) { this.variant = value; }

    public enum Variant implements org.bukkit.Keyed {
        TEMPERATE, WARM, COLD;

        @Override public org.bukkit.NamespacedKey getKey() { return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
    }
}
