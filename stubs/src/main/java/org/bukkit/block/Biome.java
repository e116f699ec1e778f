// Stand-in for the Bukkit API (Minecraft server): the biomes; the stand-in worlds are plains, the rest are those the addons name.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, BADLANDS, ERODED_BADLANDS, WOODED_BADLANDS, SWAMP, MANGROVE_SWAMP, CHERRY_GROVE, PALE_GARDEN,
    DARK_FOREST, CRIMSON_FOREST, WARPED_FOREST, SOUL_SAND_VALLEY, BASALT_DELTAS;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
