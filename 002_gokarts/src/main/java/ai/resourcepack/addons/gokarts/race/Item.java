/*
 * Lists the items a racer can hold; the HUD builds icon ids from look, such as item_banana, and
 * message keys from key, such as item-banana.
 */
package ai.resourcepack.addons.gokarts.race;

/** An item a racer can hold, and its icon family in the pack. */
enum Item {
	BANANA("banana", 1, "banana"),
	/**
	 * Shares the banana icons: with 3 uses left the HUD shows item_banana_3, then item_banana_2,
	 * then plain item_banana.
	 */
	BANANA_BUNCH("banana-bunch", 3, "banana"),
	DECOY("decoy", 1, "decoy_box"),
	ORB("orb", 1, "orb"),
	NITRO("nitro", 1, "nitro"),
	TRIPLE_NITRO("triple-nitro", 3, "nitro"),
	ROCKET("rocket", 1, "rocket"),
	DRONE("drone", 1, "drone"),
	OVERDRIVE("overdrive", 1, "overdrive"),
	SHIELD("shield", 1, "shield"),
	SMOKE("smoke", 1, "smoke_bomb"),
	HORN("horn", 1, "horn"),
	SURGE("surge", 1, "surge");

	final String key;
	final int uses;
	final String look;

	Item(String key, int uses, String look) {
		this.key = key;
		this.uses = uses;
		this.look = look;
	}

	/**
	 * Exact, case-sensitive match on key; null for a null or unknown key.
	 */
	static Item parse(String key) {
		for (Item i : values()) if (i.key.equals(key)) return i;
		return null;
	}
}
