// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class MushroomCow extends Animals {
    private Variant variant = Variant.RED;

    public void setVariant(Variant value) { this.variant = value; }

    public enum Variant { RED, BROWN }
}
