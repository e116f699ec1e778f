package ai.resourcepack.addons.gokarts.content;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VfxOptions;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Every RP Engine identifier this plugin uses, in the {@code gokarts} namespace, and the small
 * wrappers that pull an item, an icon, a sound, or an effect out of the engine.
 *
 * <p>Ids are short here ({@code item("kart")}); the namespace is added in one place.
 */
public final class Content {

    /** The content-pack namespace this plugin's own art ships under. */
    public static final String NS = "gokarts";

    private final RPEnginePlugin engine;

    public Content(RPEnginePlugin engine) {
        this.engine = engine;
    }

    public RPEnginePlugin engine() {
        return engine;
    }

    /** Parses a path into a {@link ContentId} in the {@code gokarts} namespace. */
    public static ContentId id(String path) {
        // A path that does not parse throws here instead of returning null, so every wrapper below
        // either gets a valid id or fails at once.
        return ContentId.parse(NS + ":" + path).orElseThrow();
    }

    /**
     * Keys that have already been warned about. Item keys are bare paths, effect keys carry a
     * "vfx:" prefix, and a follow failure uses the single key "vfx-follow", so an item and an
     * effect with the same path each warn separately.
     */
    private final Set<String> missing = ConcurrentHashMap.newKeySet();

    // ---------------------------------------------------------------- Items

    /**
     * The item a plugin id names, or a fallback if the pack does not provide it.
     *
     * <p>An unknown id is logged once and answered with a paper stack rather than thrown.
     */
    public ItemStack item(String path) {
        return engine.items().create(id(path)).orElseGet(() -> {
            // add is true only the first time a key goes in, so each missing item logs once per
            // run, however often it is asked for.
            if (missing.add(path)) {
                Bukkit.getLogger().warning("[RPEGoKarts] RP Engine has no item " + NS + ":"
                        + path + ". Is the gokarts content installed (plugins/RPEngine/content/"
                        + NS + ") and loaded (/rp reload)?");
            }
            // Callers always get a real stack, never null or an empty result.
            return new ItemStack(Material.PAPER);
        });
    }

    /** Whether {@code stack} is the given plugin item, matched by id. */
    public boolean is(ItemStack stack, String path) {
        return stack != null && engine.items().is(stack, id(path));
    }

    /** The {@code gokarts} id carried by {@code stack}, for reading kart parts back. */
    public String idOf(ItemStack stack) {
        // Null and air stacks answer null without asking the engine.
        if (stack == null || stack.getType().isAir()) {
            return null;
        }

        // Ids from any other namespace also answer null, so only this plugin's parts are read
        // back.
        return engine.items().idOf(stack)
                .filter(id -> id.namespace().equals(NS))
                .map(ContentId::path)
                .orElse(null);
    }

    // ----------------------------------------------------------------- UI

    /** The private-use character that draws an icon such as {@code icon/kart}. */
    public String icon(String path, String fallback) {
        return engine.icons().character(id(path)).orElse(fallback);
    }

    // ------------------------------------------------------------------ VFX

    /**
     * Plays an effect from the kart packs at {@code at}, following {@code driver} when one is given.
     */
    public void vfx(String path, Location at, Player driver) {
        try {
            if (driver != null) {
                engine.vfx().play(id(path), at, driver, VfxOptions.builder().follow(driver).build());
            } else {
                engine.vfx().play(id(path), at);
            }
        } catch (RuntimeException e) {
            // This uses the same key as the vehicle overload, so a failing effect warns once
            // whichever overload plays it.
            if (missing.add("vfx:" + path)) {
                Bukkit.getLogger().warning("[RPEGoKarts] Could not play the VFX "
                        + NS + ":" + path + ": " + e.getMessage());
            }
        }
    }

    /**
     * {@code VfxOptions.Builder#follow(Vehicle)}, looked up reflectively because older engines do
     * not have it; {@code null} there.
     */
    private static final Method FOLLOW_VEHICLE = followVehicle();

    private static Method followVehicle() {
        try {
            // Resolved once when the class loads, not on every call.
            return VfxOptions.Builder.class.getMethod("follow", Vehicle.class);
        } catch (NoSuchMethodException older) {
            return null; // an older engine: the caller falls back to following the chassis entity
        }
    }

    public void vfx(String path, Vehicle kart, Player driver) {
        vfx(path, kart, driver, 0.0);
    }

    /**
     * Plays an effect bound to a vehicle.
     *
     * <p>{@code aheadBlocks} offsets the effect that far along the forward axis. Pass {@code 0} to
     * bind it to the kart itself.
     */
    public void vfx(String path, Vehicle kart, Player driver, double aheadBlocks) {
        Entity chassis = kart == null ? null : kart.chassis();
        // A removed or unloaded chassis is not valid, so the effect is anchored at the vehicle's
        // location instead. A null kart plays nothing.
        if (chassis == null || !chassis.isValid()) {
            if (kart != null) {
                vfx(path, kart.location(), driver); // no live entity to bind to: anchor where it is
            }
            return;
        }
        try {
            // Only z is set. For example, aheadBlocks 1.5 gives the offset (0, 0, 1.5), and 0
            // leaves the effect on the kart.
            VfxOptions.Builder options = VfxOptions.builder().offset(0, 0, aheadBlocks);
            if (FOLLOW_VEHICLE != null) {
                // the engine binds this cue to the vehicle itself
                FOLLOW_VEHICLE.invoke(options, kart);
            } else {
                options.follow(chassis); // an older engine: fall back to binding to the bare entity
            }
            engine.vfx().play(id(path), kart.location(), driver, options.build());
        } catch (ReflectiveOperationException e) {
            if (missing.add("vfx-follow")) {
                Bukkit.getLogger().warning("[RPEGoKarts] Could not have a VFX follow a kart: " + e);
            }
        } catch (RuntimeException e) {
            if (missing.add("vfx:" + path)) {
                Bukkit.getLogger().warning("[RPEGoKarts] Could not play the VFX "
                        + NS + ":" + path + ": " + e.getMessage());
            }
        }
    }

    // -------------------------------------------------------------- Audio

    /** Plays a pack sound at a location, or {@code fallback} when the engine has no such sound. */
    public void sound(Location at, String path, float volume, float pitch, Sound fallback) {
        // The fallback plays only when the engine reports it did not play the sound. A null
        // fallback means silence.
        if (!engine.sounds().playAt(at, id(path), volume, pitch) && fallback != null) {
            at.getWorld().playSound(at, fallback, SoundCategory.PLAYERS, volume, pitch);
        }
    }

    /** Plays a pack sound to one player, or {@code fallback} when the engine has no such sound. */
    public void sound(Player to, String path, float volume, float pitch, Sound fallback) {
        // A null player is a no-op.
        if (to == null) {
            return;
        }
        if (!engine.sounds().play(to, id(path), volume, pitch) && fallback != null) {
            to.playSound(to.getLocation(), fallback, SoundCategory.PLAYERS, volume, pitch);
        }
    }
}
