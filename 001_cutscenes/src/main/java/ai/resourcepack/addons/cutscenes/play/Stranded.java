package ai.resourcepack.addons.cutscenes.play;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Disk-backed snapshots of a player's state taken for a cutscene, so that state can be restored
 * later, e.g. after the server went down mid-scene.
 *
 * <p>One JSON file per player in the given folder, named after the player's UUID.
 */
public final class Stranded {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The snapshot, as written to disk. Public so Gson (un)marshals it directly. */
    public static final class State {
        public String world;
        public double x, y, z;
        public float yaw, pitch;
        public String gameMode;
        public boolean allowFlight;
        public boolean flying;
        public double health;
        public int food;
        public float saturation;
        public int heldSlot;
        public int fireTicks;
        public float fallDistance;
        public List<Effect> effects = new ArrayList<>();
        /** The cutscene this snapshot was taken for. */
        public String scene;
    }

    /** One active potion effect, keyed by its registry key. */
    public static final class Effect {
        public String type;
        public int duration;
        public int amplifier;
        public boolean ambient, particles, icon;
    }

    private final Path folder;
    private final Logger log;

    public Stranded(Path folder, Logger log) {
        this.folder = folder;
        this.log = log;
    }

    /** Snapshot {@code player} into {@code <uuid>.json} in the folder (via a {@code .part} file). */
    public State save(Player p, String scene) throws IOException {
        State s = new State();
        Location l = p.getLocation();
        // A null world makes location() return null on restore.
        s.world = l.getWorld() == null ? null : l.getWorld().getName();
        s.x = l.getX();
        s.y = l.getY();
        s.z = l.getZ();
        s.yaw = l.getYaw();
        s.pitch = l.getPitch();
        s.gameMode = p.getGameMode().name();
        s.allowFlight = p.getAllowFlight();
        s.flying = p.isFlying();
        s.health = p.getHealth();
        s.food = p.getFoodLevel();
        s.saturation = p.getSaturation();
        s.heldSlot = p.getInventory().getHeldItemSlot();
        s.fireTicks = p.getFireTicks();
        s.fallDistance = p.getFallDistance();
        for (PotionEffect e : p.getActivePotionEffects()) {
            Effect f = new Effect();
            // Stored in namespace:key form, which restore() parses back with
            // NamespacedKey.fromString.
            f.type = e.getType().getKey().toString();
            f.duration = e.getDuration();
            f.amplifier = e.getAmplifier();
            f.ambient = e.isAmbient();
            f.particles = e.hasParticles();
            f.icon = e.hasIcon();
            s.effects.add(f);
        }
        s.scene = scene;
        Files.createDirectories(folder);
        Path file = file(p.getUniqueId());
        Path part = folder.resolve(p.getUniqueId() + ".json.part");
        Files.writeString(part, GSON.toJson(s), StandardCharsets.UTF_8);
        // Writing to .part and then moving means a crash mid-write never leaves a half-written
        // snapshot under the real name.
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
        return s;
    }

    private Path file(UUID id) {
        return folder.resolve(id + ".json");
    }

    /**
     * The player's last snapshot, or {@code null} when none exists. A corrupt file is logged and
     * ignored, but not deleted.
     */
    public State read(UUID id) {
        Path file = file(id);
        if (!Files.isRegularFile(file)) return null;
        try {
            // Gson returns null for an empty file, so callers see it the same as no snapshot.
            return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), State.class);
        } catch (IOException | RuntimeException e) {
            log.warning("Could not read " + file.getFileName() + ": " + e.getMessage());
            return null;
        }
    }

    /** Delete {@code id}'s snapshot. */
    public void forget(UUID id) {
        try {
            Files.deleteIfExists(file(id));
        } catch (IOException e) {
            log.warning("Could not delete stranded/" + id + ".json: " + e.getMessage());
        }
    }

    /** The snapshot's position, or {@code null} when its world is gone. */
    public static Location location(State s) {
        World w = s.world == null ? null : Bukkit.getWorld(s.world);
        return w == null ? null : new Location(w, s.x, s.y, s.z, s.yaw, s.pitch);
    }

    /** Put {@code p} back into {@code s}. */
    public static void restore(Player p, State s) {
        // The spectator target is released before the game mode changes.
        if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
        GameMode mode;
        try {
            // valueOf throws on null as well as unknown names; both fall back to the server
            // default mode.
            mode = GameMode.valueOf(s.gameMode);
        } catch (RuntimeException e) {
            mode = org.bukkit.Bukkit.getDefaultGameMode();
        }
        p.setGameMode(mode);
        // Creative and spectator always allow flight.
        p.setAllowFlight(s.allowFlight || mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
        // Bukkit rejects setFlying(true) when flight is not allowed, so this runs only after
        // allowFlight is set.
        if (p.getAllowFlight()) p.setFlying(s.flying);
        double max = maxHealth(p);
        // Health of 0 or less is not applied. Other values are capped at max health, since Bukkit
        // rejects higher values.
        if (s.health > 0) p.setHealth(Math.min(max, s.health));
        p.setFoodLevel(s.food);
        p.setSaturation(s.saturation);
        // Only hotbar slots 0..8 are applied; anything else keeps the current slot.
        if (s.heldSlot >= 0 && s.heldSlot <= 8) p.getInventory().setHeldItemSlot(s.heldSlot);
        p.setFireTicks(s.fireTicks);
        // The saved fall distance is not restored; it is always cleared.
        p.setFallDistance(0F);
        // All current effects are removed first, so only the snapshot's effects remain.
        for (PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        for (Effect f : s.effects) {
            NamespacedKey key = NamespacedKey.fromString(f.type);
            // Unparseable keys and unknown effect types are skipped silently.
            PotionEffectType type = key == null ? null : Registry.EFFECT.get(key);
            if (type != null) {
                p.addPotionEffect(new PotionEffect(type, f.duration, f.amplifier, f.ambient, f.particles, f.icon));
            }
        }
    }

    private static double maxHealth(Player p) {
        try {
            AttributeInstance a = p.getAttribute(Attribute.MAX_HEALTH);
            return a == null ? 20D : a.getValue();
        } catch (Throwable t) {
            return 20D;
        }
    }
}
