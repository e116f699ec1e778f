package ai.resourcepack.addons.paintball.game;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Saves a player's real kit to disk and gives it back afterwards.  The file is named after the
 * player's UUID.
 */
public final class PlayerSnapshot {

    private final File dir;
    private final Logger log;

    public PlayerSnapshot(File dir, Logger log) {
        this.dir = dir;
        this.log = log;
        // Created up front so a later save doesn't fail for a missing folder; an existing folder
        // is left as it is.
        dir.mkdirs();
    }

    private File file(UUID id) {
        // One file per UUID, so a new snapshot for the same player replaces the previous one.
        return new File(dir, id + ".yml");
    }

    public boolean has(UUID id) {
        return file(id).exists();
    }

    /**
     * Records the player's current state. A failed save is only logged, so the caller can't tell,
     * and the live player is left untouched.
     */
    public void take(Player p) {
        YamlConfiguration yaml = new YamlConfiguration();
        // The inventory goes in as real ItemStack objects, not Base64 bytes.
        yaml.set("items", Arrays.asList(p.getInventory().getContents()));
        Location loc = p.getLocation();
        yaml.set("world", loc.getWorld().getName());
        // Yaw and pitch are widened to double so all five entries read back through getDoubleList,
        // which restore needs.
        yaml.set("pos", List.of(loc.getX(), loc.getY(), loc.getZ(), (double) loc.getYaw(), (double) loc.getPitch()));
        yaml.set("gamemode", p.getGameMode().name());
        yaml.set("health", p.getHealth());
        yaml.set("food", p.getFoodLevel());
        yaml.set("saturation", (double) p.getSaturation());
        yaml.set("level", p.getLevel());
        yaml.set("exp", (double) p.getExp());
        yaml.set("allow-flight", p.getAllowFlight());
        yaml.set("fire", p.getFireTicks());
        // Copied into a List so it reads back through getList on restore.
        List<PotionEffect> effects = new ArrayList<>(p.getActivePotionEffects());
        yaml.set("effects", effects);
        try {
            yaml.save(file(p.getUniqueId()));
        } catch (IOException e) {
            log.severe("Could not save " + p.getName() + "'s inventory snapshot: " + e.getMessage());
        }
    }

    /** Puts whatever was here back, if anything was. */
    public boolean restore(Player p) {
        File file = file(p.getUniqueId());
        if (!file.exists()) {
            return false;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // The player's state is stripped first so this also works on a file whose contents can't be
        // read.
        reset(p);
        boolean read = true;
        try {
            yaml.load(file);
            ItemStack[] contents = contents(yaml);
            if (contents != null) {
                p.getInventory().setContents(contents);
            }
        } catch (IOException | InvalidConfigurationException | RuntimeException | ReflectiveOperationException e) {
            // Better to hand back an empty inventory than to throw; the file is kept so nothing
            // is lost.
            log.severe("Could not read " + p.getName() + "'s saved inventory (kept at "
                    + file.getName() + ".bad): " + e.getMessage());
            file.renameTo(new File(dir, file.getName() + ".bad"));
            read = false;
        }
        try {
            p.setGameMode(GameMode.valueOf(yaml.getString("gamemode", "SURVIVAL")));
        } catch (IllegalArgumentException ignored) {
            p.setGameMode(GameMode.SURVIVAL);
        }
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        double cap = max == null ? 20 : max.getValue();
        // Clamped to [1, cap], because setHealth rejects values above the maximum and a saved 0
        // would restore a dead player. A saved 30 against a cap of 20 becomes 20.
        p.setHealth(Math.max(1, Math.min(cap, yaml.getDouble("health", 20))));
        p.setFoodLevel(yaml.getInt("food", 20));
        p.setSaturation((float) yaml.getDouble("saturation", 5));
        p.setLevel(yaml.getInt("level", 0));
        // Exp is the fraction of the bar toward the next level and is kept below 1, so a stored
        // 1.2 becomes 0.9999.
        p.setExp((float) Math.max(0, Math.min(0.9999, yaml.getDouble("exp", 0))));
        // Creative mode always keeps flight, whatever was saved.
        p.setAllowFlight(yaml.getBoolean("allow-flight", false)
                || p.getGameMode() == GameMode.CREATIVE);
        p.setFireTicks(yaml.getInt("fire", 0));
        List<?> effects = yaml.getList("effects");
        if (effects != null) {
            List<PotionEffect> out = new ArrayList<>();
            for (Object o : effects) {
                // Entries that didn't load as a PotionEffect are skipped instead of failing the
                // restore.
                if (o instanceof PotionEffect e) {
                    out.add(e);
                }
            }
            p.addPotionEffects(out);
        }
        World world = Bukkit.getWorld(yaml.getString("world", ""));
        List<Double> pos = yaml.getDoubleList("pos");
        if (world != null && pos.size() >= 5) {
            Nametags.teleport(p, new Location(world, pos.get(0), pos.get(1), pos.get(2),
                    pos.get(3).floatValue(), pos.get(4).floatValue()));
        } else {
            // The saved world is gone or no position was saved, so they go to the default
            // world's spawn instead.
            Nametags.teleport(p, Bukkit.getWorlds().get(0).getSpawnLocation());
        }
        // Deleted only after everything is applied, so has() stays true until a restore goes
        // through. A failed read keeps the file as .bad instead.
        file.delete();
        return read;
    }

    /** Reads the slots back, and still understands files that stored the kit as one Base64 blob
     *  under {@code inventory}. */
    private static ItemStack[] contents(YamlConfiguration yaml) throws ReflectiveOperationException {
        List<?> items = yaml.getList("items");
        if (items != null) {
            // Anything that isn't an ItemStack, empty slots included, comes back as null, so the
            // slot positions match what was saved.
            ItemStack[] out = new ItemStack[items.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = items.get(i) instanceof ItemStack s ? s : null;
            }
            return out;
        }
        String bytes = yaml.getString("inventory");
        if (bytes == null) {
            // Neither format is present, so the inventory stays as reset left it.
            return null;
        }
        // Looked up by name, so servers without this method still load the class.
        Method deserialize = ItemStack.class.getMethod("deserializeItemsFromBytes", byte[].class);
        return (ItemStack[]) deserialize.invoke(null, (Object) Base64.getDecoder().decode(bytes));
    }

    /** A completely plain player: inventory, effects, health, hunger, fire, fall distance and XP
     *  are all reset. */
    public static void reset(Player p) {
        p.getInventory().clear();
        p.setItemOnCursor(null);
        p.closeInventory();
        Collection<PotionEffect> active = p.getActivePotionEffects();
        for (PotionEffect e : active) {
            p.removePotionEffect(e.getType());
        }
        // Full health at the player's own maximum.
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        p.setHealth(max == null ? 20 : max.getValue());
        p.setFoodLevel(20);
        p.setSaturation(20);
        p.setFireTicks(0);
        p.setFallDistance(0);
        p.setLevel(0);
        p.setExp(0);
    }
}
