// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

public class Parrot extends Animals implements Sittable {
    private boolean sitting;

    public boolean isSitting() { return sitting; }
    public void setSitting(boolean sitting) { this.sitting = sitting; }

    private Variant variant = Variant.RED;

    public void setVariant(Variant value) { this.variant = value; }

    public enum Variant { RED, BLUE, GREEN, CYAN, GRAY }
}
