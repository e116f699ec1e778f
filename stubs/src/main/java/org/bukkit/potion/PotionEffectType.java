// Stand-in for the Bukkit API (Minecraft server): the potion effects, looked up by key.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new HashMap<>();

    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = NamespacedKey.minecraft(key);
        BY_KEY.put(this.key, this);
    }

    @Override public NamespacedKey getKey() { return key; }

    /** The effect with this key, or null. */
    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }
}
