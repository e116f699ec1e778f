// Stand-in for the Bukkit API (Minecraft server): the server's registries, looked up by key.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.entity.Cat;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Frog;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.potion.PotionEffectType;

/**
 * A final class here, where Bukkit's Registry is an interface that can also be iterated and
 * streamed.
 */
public final class Registry<T extends Keyed> {
    public static final Registry<EntityType> ENTITY_TYPE = of(EntityType.values());
    public static final Registry<PotionEffectType> EFFECT = new Registry<>(PotionEffectType::getByKey);
    public static final Registry<Cat.Type> CAT_VARIANT = of(Cat.Type.values());
    public static final Registry<Wolf.Variant> WOLF_VARIANT = of(Wolf.Variant.values());
    public static final Registry<Frog.Variant> FROG_VARIANT = of(Frog.Variant.values());
    public static final Registry<Villager.Type> VILLAGER_TYPE = of(Villager.Type.values());
    public static final Registry<Villager.Profession> VILLAGER_PROFESSION = of(Villager.Profession.values());

    private final Function<NamespacedKey, T> lookup;

    private Registry(Function<NamespacedKey, T> lookup) {
        this.lookup = lookup;
    }

    private static <T extends Keyed> Registry<T> of(T[] values) {
        Map<NamespacedKey, T> byKey = new HashMap<>();
        for (T v : values) byKey.put(v.getKey(), v);
        return new Registry<>(byKey::get);
    }

    /** The entry with this key, or null. */
    public T get(NamespacedKey key) {
        return key == null ? null : lookup.apply(key);
    }
}
