package ai.resourcepack.addons.gokarts.race;

import ai.resourcepack.addons.gokarts.config.Messages;
import ai.resourcepack.addons.gokarts.text.Text;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Overlays;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The HUD, as overlays (see {@link Overlays}).
 *
 * <p>This class supplies the values of the HUD's overlay keys - the held item, the
 * minimap, the lap count, the race clock, the standings, the speedometer, the start
 * lights and the centre banners - and sends each racer only what changed.
 */
final class Hud {

	/** The overlay keys this HUD writes, that join resets and leave clears. */
	static final List<String> VALUES;
	static {
		List<String> v = new ArrayList<>(List.of(
				"gk_item", "gk_item_name", "gk_map", "gk_lap", "gk_time", "gk_best",
				"gk_feed", "gk_gauge", "gk_pos", "gk_lights", "gk_center", "gk_center2",
				"gk_lines_l", "gk_lines_r"));
		// One value key and one marker key per standings row, matching the eight rows that
		// values() fills.
		for (int i = 1; i <= 8; i++) { v.add("gk_p" + i); v.add("gk_p" + i + "_c"); }
		VALUES = List.copyOf(v);
	}

	/** Gauge: speedometer steps, and the speed a racer reaches at the last step. */
	private static final int GAUGE_STEPS = 12;
	/**
	 * The gauge reaches its last step at 70 km/h. For example, 35 km/h gives step round(35 / 70 *
	 * 12) = 6.
	 */
	private static final double GAUGE_TOP_KMH = 70;

	/** Minimap size in pixels, the dot sizes, and the roulette's frame count. */
	private static final int MAP = 96, DOT = 6, DOT_ME = 8, ROLL_FRAMES = 8;
	/** Per prefab: how track map positions scale onto the minimap, and the dot row height. */
	private record MapFrame(double u0, double v1, double k, double ox, double oy, int step) {}
	private static final Map<String, MapFrame> MAPS = loadMaps();

	/**
	 * A missing resource or a parse error ends loading without failing the class. Entries read
	 * before the error are kept, and prefabs with no frame get no minimap.
	 */
	private static Map<String, MapFrame> loadMaps() {
		Map<String, MapFrame> out = new HashMap<>();
		try (InputStream in = Hud.class.getClassLoader().getResourceAsStream("prefabs/minimap.json")) {
			if (in == null) return out;
			JsonObject root = JsonParser.parseReader(
					new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			for (String id : root.keySet()) {
				JsonObject f = root.getAsJsonObject(id);
				out.put(id, new MapFrame(f.get("u0").getAsDouble(), f.get("v1").getAsDouble(), f.get("k").getAsDouble(),
						f.get("ox").getAsDouble(), f.get("oy").getAsDouble(), f.get("dotStep").getAsInt()));
			}
		} catch (Exception ignored) {}
		return out;
	}

	private final Race race;

	/** What each viewer last had drawn per overlay key, so only changed values are sent. */
	private final Map<UUID, Map<String, String>> drawn = new HashMap<>();
	/** Icon text, resolved once per id (empty results are not cached). */
	private final Map<String, String> glyphs = new HashMap<>();

	Hud(Race race) { this.race = race; }

	private Overlays overlays() { return race.content().engine().overlays(); }

	private String hudId() { return race.settings().hud; }

	// ---------------------------------------------------------------- viewers

	void join(Player p) {
		// Forgetting what was drawn makes the next tick send every value again.
		drawn.remove(p.getUniqueId());
		// Every key starts empty, so nothing stale shows before the first tick.
		for (String key : VALUES) overlays().set(p, key, "");
		overlays().show(p, hudId());
	}

	void leave(Player p) {
		overlays().hide(p, hudId());
		// Keys are cleared only after the HUD is hidden, the reverse of join's order.
		for (String key : VALUES) overlays().set(p, key, null);
		drawn.remove(p.getUniqueId());
	}

	// ------------------------------------------------------------------- tick

	/** Sends every racer their changed overlay values and counts down their banners. */
	void tick() {
		for (Racer r : race.order) {
			Player p = r.player();
			if (p == null) continue;
			Map<String, String> v = values(r);
			// A racer new to this map has nothing drawn yet, so all of its values go out on this
			// tick.
			Map<String, String> last = drawn.computeIfAbsent(r.id, k -> new HashMap<>());
			boolean changed = false;
			for (var e : v.entrySet())
				if (!e.getValue().equals(last.get(e.getKey()))) {
					overlays().set(p, e.getKey(), e.getValue());
					last.put(e.getKey(), e.getValue());
					changed = true;
				}
			// re-show the HUD if it is no longer showing
			if (changed && !overlays().isShowing(p, (ContentId) ContentId.parse(hudId()).orElseThrow())) overlays().show(p, hudId());
			// These count down after the values are built, so a banner set to N ticks is drawn on
			// N ticks.
			if (r.bannerTicks > 0) r.bannerTicks--;
			if (r.sublineTicks > 0) r.sublineTicks--;
		}
	}

	/** Recompute one racer's overlay values from race state. */
	private Map<String, String> values(Racer r) {
		Messages m = race.messages();
		Map<String, String> v = new LinkedHashMap<>();
		Race.Phase phase = race.phase;
		long tick = race.plugin.ticks();

		// held item: icon and name, or the roulette mid-spin
		if (r.roulette > 0) {
			// The frame advances every 2 roulette counts and wraps at 8. For example, roulette 5
			// gives frame 2.
			v.put("gk_item", icon("item_roll_" + (r.roulette / 2 % ROLL_FRAMES)));
			v.put("gk_item_name", m.plain("item-roulette"));
		} else if (r.item == null) {
			v.put("gk_item", icon("item_empty"));
			v.put("gk_item_name", m.plain("item-none"));
		} else {
			// a multi-use item shows its remaining uses (up to 3) in its icon
			String window = r.item.uses > 1 && r.itemUses >= 2
					? "item_" + r.item.look + "_" + Math.min(r.itemUses, 3) : "item_" + r.item.look;
			v.put("gk_item", icon(window));
			v.put("gk_item_name", m.plain("item-" + r.item.key, "left", String.valueOf(r.itemUses)));
		}

		// the minimap: board plus racer dots
		v.put("gk_map", minimap(r));

		// lap: a prepared icon for up to 5 laps, otherwise spelled out in glyphs
		int lap = Math.max(1, Math.min(r.lap, race.laps));
		v.put("gk_lap", race.laps <= 5 ? icon("lap_" + lap + "_" + race.laps)
				: letters(m.plain("hud-lap") + " ", "grey", 2) + letters(lap + "/" + race.laps, "white", 3));

		// clock: frozen at the finish for a finished racer; shown only while racing
		long shown = r.finished ? r.finishTicks : race.clock;
		// Outside RACING the clock reads zero.
		v.put("gk_time", Text.raceClock(phase == Race.Phase.RACING ? shown : 0));

		v.put("gk_best", r.bestLap < 0 ? m.plain("hud-best-none") : m.plain("hud-best", "time", Text.raceClock(r.bestLap)));
		v.put("gk_feed", race.feedTicks > 0 ? race.feed : "");

		// standings: up to 8 rows; "me" marks this racer's own row
		List<Racer> order = race.order;
		for (int i = 1; i <= 8; i++) {
			Racer other = i <= order.size() ? order.get(i - 1) : null;
			v.put("gk_p" + i, other == null ? "" : icon("chip_" + other.colour.id())
					+ race.content().engine().overlays().space(3) + i + ". " + other.name);
			v.put("gk_p" + i + "_c", other == r ? "me" : "");
		}

		// speedometer frame and readout
		v.put("gk_gauge", gauge(r));

		// position chip: a finished racer's final place, the live standing otherwise
		v.put("gk_pos", icon("place_" + Math.max(1, Math.min(8, r.finished ? r.place : Math.max(1, r.position)))));

		v.put("gk_lights", lights(phase));

		// centre banner and its subline
		v.put("gk_center", center(r, phase));
		v.put("gk_center2", r.sublineTicks > 0 ? r.subline : "");

		// boost-wind streaks, cycling through 3 frames every 2 ticks
		boolean boosting = r.kart != null && race.plugin.driving().boosting(r.kart);
		int frame = (int) (tick / 2 % 3);
		v.put("gk_lines_l", boosting ? icon("lines_l_" + frame) : "");
		v.put("gk_lines_r", boosting ? icon("lines_r_" + frame) : "");
		return v;
	}

	private String gauge(Racer r) {
		double speed = r.kart == null ? 0 : Math.abs(r.kart.groundSpeed());
		// groundSpeed is taken as metres per second, so 10 gives 36 km/h. The sign is dropped, so
		// reversing also reads positive.
		long kmh = Math.round(speed * 3.6);
		int step = (int) Math.max(0, Math.min(GAUGE_STEPS, Math.round(kmh / GAUGE_TOP_KMH * GAUGE_STEPS)));
		int drift = r.kart == null ? 0 : race.plugin.driving().driftLevel(r.kart);
		// The boost frame only shows with no drift. Any drift level takes its place.
		boolean boost = r.kart != null && race.plugin.driving().boosting(r.kart) && drift == 0;
		// step back into the frame to centre the 10px digits, then return to its right edge
		String digits = String.valueOf(kmh);
		StringBuilder out = new StringBuilder(icon("gauge_" + step + "_" + drift + "_" + (boost ? 1 : 0)));
		final int digitsWidth = digits.length() * 10;
		// The frame is 73 px wide and the readout is centred on x = 36. For two digits (20 px)
		// this steps back 47 px to x = 26. The later space of 27 lands back on 73, so the net
		// advance after the frame is zero.
		out.append(race.content().engine().overlays().space(36 - digitsWidth / 2 - 73));
		for (char c : digits.toCharArray()) out.append(icon("g_" + c));
		out.append(race.content().engine().overlays().space(73 - (36 - digitsWidth / 2) - digitsWidth));
		return out.toString();
	}

	/** The minimap for this racer: the board, then a dot per kart in its colour, this
	 *  racer's own drawn last and larger. */
	private String minimap(Racer me) {
		String prefab = race.track.prefab();
		MapFrame f = prefab == null ? null : MAPS.get(prefab);
		if (f == null) return "";
		StringBuilder out = new StringBuilder(icon("map_" + prefab));
		// Steps back to the board's left edge. The extra pixel, here and after each dot, assumes
		// each glyph advances one pixel past its width.
		out.append(race.content().engine().overlays().space(-(MAP + 1)));
		// Two passes: other racers first, then this racer, so its own dot is drawn on top.
		for (int pass = 0; pass < 2; pass++) for (Racer r : race.order) {
			boolean mine = r == me;
			if ((pass == 0) == mine || r.kart == null || !r.kart.isValid() || r.colour == null) continue;
			Location l = r.kart.location();
			double[] uv = race.track.mapPosition(l.getX(), l.getZ());
			if (uv == null) continue;
			// v is flipped so that a larger v is drawn higher on the board.
			double px = (uv[0] - f.u0) * f.k + f.ox;
			double py = (f.v1 - uv[1]) * f.k + f.oy;
			int size = mine ? DOT_ME : DOT;
			// The dot is centred on px and kept inside the board, with x in 0..MAP - size.
			int x = (int) Math.round(Math.max(0, Math.min(MAP - size, px - size / 2.0)));
			// Dot icons exist per band of f.step pixels. For example, step 8 and py 50 give row 6,
			// and the row is capped at 96 / 8 - 1 = 11.
			int row = (int) Math.round(Math.max(0, Math.min(MAP - 1, py)) / f.step);
			row = Math.min(row, MAP / f.step - 1);
			String dot = icon("dot_" + r.colour.id() + (mine ? "_me" : "") + "_" + row);
			if (dot.isEmpty()) continue;    // no icon for this dot: skip it
			out.append(race.content().engine().overlays().space(x)).append(dot)
					.append(race.content().engine().overlays().space(-(x + size + 1)));
		}
		out.append(race.content().engine().overlays().space(MAP + 1));
		return out.toString();
	}

	/** The start lights: one more lit every 20 ticks on the grid, then "go" briefly after the start. */
	private String lights(Race.Phase phase) {
		int t = race.phaseTicks;
		if (phase == Race.Phase.GRID) {
			// No lights for ticks 0-19, one from 20, two from 40, three from 60.
			int lit = t >= 60 ? 3 : t >= 40 ? 2 : t >= 20 ? 1 : 0;
			return icon("lights_" + lit);
		}
		// The "go" light shows for the first 30 clock ticks of the race.
		if (phase == Race.Phase.RACING && race.clock < 30) return icon("lights_go");
		return "";
	}

	/** The centre slot: the countdown, then the "go", then the racer's banner. */
	private String center(Racer r, Race.Phase phase) {
		int t = race.phaseTicks;
		if (phase == Race.Phase.GRID && t >= 20) {
			// since counts ticks into the current digit. For example, t = 45 shows "2" with since
			// 5, which is pop frame 2.
			int since = t >= 60 ? t - 60 : t >= 40 ? t - 40 : t - 20;
			String n = t >= 60 ? "1" : t >= 40 ? "2" : "3";
			return icon("count_" + n + "_" + pop(since));
		}
		if (phase == Race.Phase.RACING && race.clock < 24)
			return icon("count_go_" + pop((int) race.clock));
		if (r.bannerTicks > 0 && r.banner != null) return icon(r.banner);
		return "";
	}

	/** The countdown pop frame: 0 for the first 2 ticks, 1 until tick 4, then 2. */
	private static int pop(int since) {
		return since < 2 ? 0 : since < 4 ? 1 : 2;
	}

	/** The number with its ordinal suffix, e.g. 1ST, 12TH. */
	static String ordinal(int n) {
		// 11 to 13 take TH whatever the last digit is: 112TH, but 22ND.
		int t = n % 100;
		String suffix = t >= 11 && t <= 13 ? "TH" :
				switch (n % 10) { case 1 -> "ST"; case 2 -> "ND"; case 3 -> "RD"; default -> "TH"; };
		return n + suffix;
	}

	// ---------------------------------------------------------------- glyphs

	/**
	 * Text as glyph icons. {@code sheet} picks the glyph sheet, {@code scale} the glyph size;
	 * a space advances {@code 5 * scale} pixels and characters without a glyph are skipped.
	 */
	String letters(String text, String sheet, int scale) {
		StringBuilder out = new StringBuilder();
		// Upper-cased in the root locale so glyph ids do not depend on the server's locale.
		for (char ch : text.toUpperCase(Locale.ROOT).toCharArray()) {
			if (ch == ' ') { out.append(race.content().engine().overlays().space(5 * scale)); continue; }
			String id = charId(ch);
			if (id != null) out.append(icon("t_" + sheet + scale + "_" + id));
		}
		return out.toString();
	}

	private static String charId(char ch) {
		if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) return String.valueOf(Character.toLowerCase(ch));
		return switch (ch) {
			case '!' -> "bang"; case '.' -> "dot"; case '-' -> "dash";
			case '/' -> "slash"; case ':' -> "colon"; case '\'' -> "apos";
			default -> null;           // no glyph for this character
		};
	}

	private String icon(String id) {
		String c = glyphs.get(id);
		if (c != null) return c;
		c = race.content().icon(id, "");
		// An empty result is not cached, so the id is looked up again on the next call.
		if (!c.isEmpty()) glyphs.put(id, c);
		return c;
	}

}
