/*
 * Turns a free-text variant name into a concrete look on a spawned entity. apply() normalises the
 * name and hands it to a species switch. The switch matches the entity's type and resolves the
 * word through one of two paths: a Bukkit registry lookup (keyed) or a case-insensitive
 * enum-constant search (named). A slime instead takes the word as a size number. Any mismatch,
 * including one thrown by the server API, becomes a single logged warning rather than an
 * exception.
 */
package ai.resourcepack.addons.cutscenes.util;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.DyeColor;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Axolotl;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Frog;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Llama;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.material.Colorable;

/** Turning an actor's named variant into a real look (see
 *  {@link ai.resourcepack.addons.cutscenes.wire.SceneWire.Actor#variant}).
 *  A variant that does not fit the species warns instead of failing. */
public final class MobLooks {

    private MobLooks() {}

    /** Apply {@code variant} (an enum or registry name, or for a slime a size
     *  number) to an entity. */
    public static void apply(Entity entity, String variant, Logger log, String actorId) {
        if (variant == null || variant.isBlank()) return;
        // Normalising here lets both lookups see one form: " Light Blue " becomes "light_blue",
        // which matches DyeColor.LIGHT_BLUE by name and works as a key path.
        String word = variant.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        boolean done;
        try {
            done = applyTo(entity, word);
        } catch (LinkageError | RuntimeException e) {
            done = false;
        }
        if (!done) {
            // The warning quotes the variant exactly as written, not the normalised word, so the
            // author can find it in the scene data.
            log.warning("Actor " + actorId + ": a " + entity.getType().getKey().getKey()
                    + " has no look called '" + variant + "'.");
        }
    }

    /** The species switch. Returns whether the name fitted. */
    private static boolean applyTo(Entity entity, String word) {
        if (entity instanceof Villager v) {
            // A "type:" prefix selects the villager's biome type; any other word is read as a
            // profession. So "type:savanna" looks up minecraft:savanna in VILLAGER_TYPE, while
            // "librarian" looks up minecraft:librarian in VILLAGER_PROFESSION.
            if (word.startsWith("type:"))
                return keyed(Registry.VILLAGER_TYPE, word.substring("type:".length()), v::setVillagerType);
            return keyed(Registry.VILLAGER_PROFESSION, word, v::setProfession);
        }
        if (entity instanceof Cat c) return keyed(Registry.CAT_VARIANT, word, c::setCatType);
        if (entity instanceof Wolf w) return keyed(Registry.WOLF_VARIANT, word, w::setVariant);
        if (entity instanceof Frog f) return keyed(Registry.FROG_VARIANT, word, f::setVariant);
        if (entity instanceof Sheep s) return named(DyeColor.class, word, ((Colorable) s)::setColor);
        if (entity instanceof Llama l) return named(Llama.Color.class, word, l::setColor);
        if (entity instanceof Horse h) return named(Horse.Color.class, word, h::setColor);
        if (entity instanceof Axolotl a) return named(Axolotl.Variant.class, word, a::setVariant);
        if (entity instanceof Rabbit r) return named(Rabbit.Type.class, word, r::setRabbitType);
        if (entity instanceof Fox fox) return named(Fox.Type.class, word, fox::setFoxType);
        if (entity instanceof Parrot p) return named(Parrot.Variant.class, word, p::setVariant);
        if (entity instanceof MushroomCow m) return named(MushroomCow.Variant.class, word, m::setVariant);
        if (entity instanceof Slime slime) {
            try {
                // The size is clamped to 1..16, so "40" gives 16 and "0" or "-3" gives 1; a
                // non-number such as "big" falls through to the warning.
                slime.setSize(Math.max(1, Math.min(16, Integer.parseInt(word))));
                return true;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return false;
    }

    private static <T extends Keyed> boolean keyed(Registry<T> registry, String word,
            Consumer<T> set) {
        // A word without a namespace gets "minecraft:". If fromString rejects the text it returns
        // null, which ends as false rather than an error.
        NamespacedKey key = NamespacedKey.fromString(word.contains(":") ? word : "minecraft:" + word);
        T value = key == null ? null : registry.get(key);
        if (value == null) return false;
        set.accept(value);
        return true;
    }

    private static <E extends Enum<E>> boolean named(Class<E> type, String word,
            Consumer<E> set) {
        for (E value : type.getEnumConstants()) {
            // The word is already lowercase with underscores, so equalsIgnoreCase is what lets it
            // match upper-case constant names. The first match wins.
            if (value.name().equalsIgnoreCase(word)) {
                set.accept(value);
                return true;
            }
        }
        return false;
    }
}
