// Stand-in for the Bukkit API (Minecraft server): the particles the addons spawn.
package org.bukkit;

import java.util.Locale;

import org.bukkit.inventory.ItemStack;

public enum Particle implements Keyed {
    CLOUD, CRIT, DUST(DustOptions.class), DUST_COLOR_TRANSITION(DustTransition.class), ELECTRIC_SPARK,
    ENCHANTED_HIT, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, FLAME, ITEM(ItemStack.class), LARGE_SMOKE,
    POOF, SMOKE, SONIC_BOOM, SPLASH, SQUID_INK;

    private final Class<?> dataType;

    Particle() { this(Void.class); }

    Particle(Class<?> dataType) { this.dataType = dataType; }

    /** The kind of data the particle needs when spawned; Void for none. */
    public Class<?> getDataType() { return dataType; }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Colour and size of a dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }

    /** A dust particle fading from one colour to another. */
    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }
    }
}
