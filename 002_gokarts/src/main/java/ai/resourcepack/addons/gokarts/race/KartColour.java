package ai.resourcepack.addons.gokarts.race;

import java.util.Locale;

/**
 * The kart colours: id, display colour, chat colour code, and the resource ids of the
 * kart and its item.
 */
public enum KartColour {
	/**
	 * The char is a chat colour code; the int is the display colour.
	 */
	RED("red", 0xFF4655, 'c'),
	BLUE("blue", 0x2E9BFF, '9'),
	GREEN("green", 0x5BE37D, 'a'),
	YELLOW("yellow", 0xFFD23F, 'e'),
	ORANGE("orange", 0xFF8A3D, '6'),
	PURPLE("purple", 0xA45CFF, '5'),
	PINK("pink", 0xFF5CC8, 'd'),
	CYAN("cyan", 0x3DE0E0, 'b');

	private final String id;
	private final int rgb;
	private final char code;

	KartColour(String id, int rgb, char code) {
		this.id = id;
		this.rgb = rgb;
		this.code = code;
	}

	public String id() { return id; }

	public int rgb() { return rgb; }

	/** The colour as {@code #RRGGBB}. */
	public String hex() { return String.format("#%06X", rgb); }

	public char code() { return code; }

	/** The resource id of this colour's kart. */
	public String vehicle() { return "kart_" + id; }

	/** The resource id of this colour's kart item. */
	public String item() { return "kart_" + id + "_item"; }

	/** By id, case-insensitive; null for grey, gray or anything unknown. */
	public static KartColour parse(String s) {
		if (s == null) return null;
		String k = s.trim().toLowerCase(Locale.ROOT);
		// Grey and gray name no kart colour and give null, the same as an unknown id.
		if (k.equals("grey") || k.equals("gray")) return null;
		for (KartColour c : values()) if (c.id.equals(k)) return c;
		return null;
	}

	/** From a kart resource id such as {@code kart_red}. */
	public static KartColour ofVehicle(String path) {
		// Strips the 5-character prefix, so "kart_red" gives RED while "kart_red_item" gives null.
		return path == null || !path.startsWith("kart_") ? null : parse(path.substring(5));
	}
}
