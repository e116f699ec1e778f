// Stand-in for the Bukkit API (Minecraft server): an entity kind.
package org.bukkit.entity;

/**
 * Only stores fields; Bukkit's Wolf interface acts on the entity.
 */
public class Wolf extends Animals implements Sittable {
    private boolean sitting;

    public boolean isSitting() { return sitting; }
    public void setSitting(boolean sitting) { this.sitting = sitting; }

    private Variant variant = Variant.PALE;

    public void setVariant(Variant value) { this.variant = value; }

    public enum Variant implements org.bukkit.Keyed {
        PALE, SPOTTED, SNOWY, BLACK, ASHEN, RUSTY, WOODS, CHESTNUT, STRIPED;

        @Override public org.bukkit.NamespacedKey getKey() { return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
    }
}
