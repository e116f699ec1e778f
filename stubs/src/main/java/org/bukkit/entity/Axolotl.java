// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Axolotl extends Animals {
    private Variant variant = Variant.LUCY;

    public void setVariant(Variant value) { this.variant = value; }

    public enum Variant { LUCY, WILD, GOLD, CYAN, BLUE }
}
