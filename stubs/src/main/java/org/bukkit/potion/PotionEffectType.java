// Stand-in for the Bukkit API (Minecraft server): the potion effects, looked up by key.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new HashMap<>();

    /**
     * Only these two effects have constants here; Bukkit declares one for every effect, and the
     * rest exist here only through getByKey.
     */
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");

    static {
        // The other vanilla effects, by key alone.
        for (String key : List.of("speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
                "instant_damage", "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance",
                "water_breathing", "invisibility", "hunger", "weakness", "poison", "wither", "health_boost",
                "absorption", "saturation", "glowing", "levitation", "luck", "unluck", "slow_falling",
                "conduit_power", "dolphins_grace", "bad_omen", "hero_of_the_village", "darkness", "trial_omen",
                "raid_omen", "wind_charged", "weaving", "oozing", "infested")) {
            new PotionEffectType(key);
        }
    }

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = NamespacedKey.minecraft(key);
        BY_KEY.put(this.key, this);
    }

    @Override public NamespacedKey getKey() { return key; }

    /** The effect with this key, or null. */
    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }
}
