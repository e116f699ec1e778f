package ai.resourcepack.addons.gokarts.race;

import java.io.File;
import java.io.IOException;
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
 * Stashes a player's inventory and state so a race can borrow them, and gives them back.
 *
 * <p>One yaml file per player in the given directory. Items are saved as serialized
 * {@link ItemStack}s; an older base64 byte form is still read.
 */
public final class PlayerSnapshot {

	private final File dir;
	private final Logger log;

	public PlayerSnapshot(File dir, Logger log) {
		this.dir = dir;
		this.log = log;
		dir.mkdirs();
	}

	private File file(UUID id) { return new File(dir, id + ".yml"); }

	public boolean has(UUID id) { return file(id).exists(); }

	/** Saves the player's snapshot. Returns false if the save failed. */
	@SuppressWarnings("deprecation")
	public boolean take(Player p) {
		YamlConfiguration y = new YamlConfiguration();
		// The full contents array, empty slots included, so each item goes back to its own slot.
		y.set("items", Arrays.asList(p.getInventory().getContents()));
		Location l = p.getLocation();
		y.set("world", l.getWorld().getName());
		// Yaw and pitch are widened to double so the list reads back with getDoubleList.
		y.set("pos", List.of(l.getX(), l.getY(), l.getZ(), (double) l.getYaw(), (double) l.getPitch()));
		y.set("gamemode", p.getGameMode().name());
		y.set("health", p.getHealth());
		y.set("food", p.getFoodLevel());
		y.set("saturation", (double) p.getSaturation());
		y.set("level", p.getLevel());
		y.set("exp", (double) p.getExp());
		y.set("allow-flight", p.getAllowFlight());
		y.set("fire", p.getFireTicks());
		List<PotionEffect> effects = new ArrayList<>(p.getActivePotionEffects());
		y.set("effects", effects);
		try {
			y.save(file(p.getUniqueId()));
			return true;
		} catch (IOException e) {
			log.severe("Could not save " + p.getName() + "'s inventory snapshot: " + e.getMessage());
			return false;
		}
	}

	/** Restores the saved snapshot and deletes its file; false if there was none or it could not be read. */
	public boolean restore(Player p) {
		File f = file(p.getUniqueId());
		if (!f.exists()) return false;
		YamlConfiguration y = new YamlConfiguration();
		// The reset runs before the items are read, so an unreadable snapshot leaves the player
		// cleared.
		reset(p);
		try {
			y.load(f);
			ItemStack[] contents = contents(y);
			if (contents != null) p.getInventory().setContents(contents);
		} catch (IOException | InvalidConfigurationException | RuntimeException | ReflectiveOperationException e) {
			// unreadable snapshot: the player keeps an empty inventory and the file is
			// renamed aside
			log.severe("Could not read " + p.getName() + "'s saved inventory (kept at " + f.getName()
					+ ".bad): " + e.getMessage());
			// After the rename, has() reports no snapshot and a later take cannot overwrite the
			// unreadable data.
			f.renameTo(new File(dir, f.getName() + ".bad"));
			return false;
		}
		// An unknown or missing game mode name falls back to survival.
		try { p.setGameMode(GameMode.valueOf(y.getString("gamemode", "SURVIVAL"))); }
		catch (IllegalArgumentException ignored) { p.setGameMode(GameMode.SURVIVAL); }
		AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
		double cap = max == null ? 20 : max.getValue();
		// Health is kept between 1 and the current max, so a restore never leaves the player dead
		// or over the cap.
		p.setHealth(Math.max(1, Math.min(cap, y.getDouble("health", 20))));
		p.setFoodLevel(y.getInt("food", 20));
		p.setSaturation((float) y.getDouble("saturation", 5));
		p.setLevel(y.getInt("level", 0));
		// Exp is progress toward the next level, so it is kept below 1.
		p.setExp((float) Math.max(0, Math.min(0.9999, y.getDouble("exp", 0))));
		// Creative players always keep flight.
		p.setAllowFlight(y.getBoolean("allow-flight", false) || p.getGameMode() == GameMode.CREATIVE);
		p.setFireTicks(y.getInt("fire", 0));
		List<?> effects = y.getList("effects");
		if (effects != null) {
			List<PotionEffect> out = new ArrayList<>();
			// Entries that did not load as potion effects are dropped.
			for (Object o : effects) if (o instanceof PotionEffect e) out.add(e);
			p.addPotionEffects(out);
		}
		World w = Bukkit.getWorld(y.getString("world", ""));
		List<Double> pos = y.getDoubleList("pos");
		// If the world is missing or the position is incomplete, the player goes to the first
		// world's spawn.
		if (w != null && pos.size() >= 5)
			p.teleport(new Location(w, pos.get(0), pos.get(1), pos.get(2),
					pos.get(3).floatValue(), pos.get(4).floatValue()));
		else p.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
		// The file is deleted only after a full restore, so has() stays true until then.
		f.delete();
		return true;
	}

	/** The saved contents: the items list, else the older base64 byte form; null if neither. */
	private static ItemStack[] contents(YamlConfiguration y) throws ReflectiveOperationException {
		List<?> items = y.getList("items");
		if (items != null) {
			ItemStack[] out = new ItemStack[items.size()];
			// An entry that is not an ItemStack becomes an empty slot, and the slot count is kept.
			for (int i = 0; i < out.length; i++) out[i] = items.get(i) instanceof ItemStack s ? s : null;
			return out;
		}
		String bytes = y.getString("inventory");
		if (bytes == null) return null;
		// looked up by reflection, as the method may not exist on this server
		return (ItemStack[]) ItemStack.class.getMethod("deserializeItemsFromBytes", byte[].class)
				.invoke(null, (Object) Base64.getDecoder().decode(bytes));
	}

	/** Clears inventory and potion effects and resets health, food, fire and experience. */
	@SuppressWarnings("deprecation")
	public static void reset(Player p) {
		p.getInventory().clear();
		p.setItemOnCursor(null);
		p.closeInventory();
		Collection<PotionEffect> active = p.getActivePotionEffects();
		for (PotionEffect e : active) p.removePotionEffect(e.getType());
		AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
		// Full health at the current max, or 20 when the attribute is absent.
		p.setHealth(max == null ? 20 : max.getValue());
		p.setFoodLevel(20);
		p.setSaturation(20f);
		p.setFireTicks(0);
		p.setFallDistance(0f);
		p.setLevel(0);
		p.setExp(0f);
	}
}
