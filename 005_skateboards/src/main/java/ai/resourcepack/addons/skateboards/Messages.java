/*
 * Holds the player-facing chat strings and fills them in at send time. The constructor walks every
 * key in DEFAULTS, takes the text under messages.<key> in the config (or the built-in default when
 * absent), and translates '&' colour codes once, alongside a translated prefix. get() replaces
 * {name} placeholders from alternating name/value arguments and prepends the prefix. plain()
 * strips that prefix again. The config is read only in the constructor, so a reload takes effect
 * only by building a new instance.
 */
package ai.resourcepack.addons.skateboards;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The player-facing strings, read from the {@code messages:} block of config.yml with the
 * colour codes translated once. Every {@code {placeholder}} in a message is filled at send
 * time.
 */
final class Messages {

    /**
     * Only keys listed here are loaded from the config, so a new message needs an entry here for
     * its config override to be read; insertion order is kept by the LinkedHashMap and is the
     * order defaults() exposes.
     */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    static {
        DEFAULTS.put("players-only", "Only a player can hold a skateboard.");
        DEFAULTS.put("given", "Here's a board. Right-click the ground to set it down, then"
                + " right-click it to hop on. /skateboard controls for the keys.");
        DEFAULTS.put("controls", "W to push, S to push it backwards, hold sprint to tuck, hold"
                + " shift to lie back, space to ollie, A/D in the air to spin it, and HOLD space"
                + " against a wall to ride it. Tap shift to step off. /skateboard stance right if"
                + " you ride right foot forward.");
        DEFAULTS.put("no-item", "Boards aren't loaded yet - try again in a moment.");
        DEFAULTS.put("usage", "/skateboard for a board, /skateboard controls for the keys,"
                + " /skateboard stance left|right to change feet.");
        DEFAULTS.put("placed", "Board's down. Right-click it to step on.");
        DEFAULTS.put("place-failed", "Couldn't set a board down there.");
        DEFAULTS.put("here-denied", "Setting a board down with /skateboard here is for staff."
                + " Right-click the ground with the board instead.");
        DEFAULTS.put("spawn-cooldown", "Give it {seconds}s before putting another one down.");
        DEFAULTS.put("spawn-limit", "You already have &f{count}&7 boards out. Sneak and"
                + " right-click one to pick it up first.");
        DEFAULTS.put("place-denied", "You can't put a board down here.");
        DEFAULTS.put("pickup-not-yours", "That isn't yours to pick up.");
        DEFAULTS.put("pickup-denied", "You can't pick that up here.");
        DEFAULTS.put("stance-current", "You ride &f{stance} foot forward&7. /skateboard stance"
                + " left|right to change.");
        DEFAULTS.put("stance-set", "You ride &f{stance} foot forward&7 now.");
        DEFAULTS.put("stance-set-riding", "You ride &f{stance} foot forward&7 now - turning"
                + " you round.");
        DEFAULTS.put("landed", "Landed it.");
        DEFAULTS.put("fakie", "Fakie!");
        DEFAULTS.put("bailed", "&cBailed! &7Land it straight (or straight backwards) next time.");
        DEFAULTS.put("reloaded", "Config reloaded.");
        DEFAULTS.put("park-list", "&f{count}&7 skatepark pieces: &f{pieces}&7."
                + " /skatepark <piece> for one, /skatepark all for the lot.");
        DEFAULTS.put("park-given", "Here's a &f{piece}&7. Right-click the ground to place it,"
                + " punch it to take it back.");
        DEFAULTS.put("park-all", "There you go - all &f{count}&7 pieces. Build something.");
        DEFAULTS.put("park-unknown", "There's no park piece called &f{piece}&7."
                + " /skatepark to see them all.");
        DEFAULTS.put("park-none", "The engine has no park pieces yet - has it finished"
                + " loading? Try /rp reload.");
        DEFAULTS.put("update", "Skateboards &f{latest}&7 is out (you have {running}). ");
        DEFAULTS.put("update-link", "&b&nUpdate");
    }

    private final String prefix;
    private final Map<String, String> messages = new LinkedHashMap<>();

    Messages(FileConfiguration config) {
        // colour() maps a null to "", so prefix is never null and plain() can always measure it.
        this.prefix = colour(config.getString("prefix", "&b[Skateboards] &7"));
        for (var entry : DEFAULTS.entrySet()) {
            messages.put(entry.getKey(), colour(config.getString("messages." + entry.getKey(),
                    entry.getValue())));
        }
    }

    /** The message behind {@code key} with its placeholders filled, ready to send. */
    String get(String key, String... placeholders) {
        // Every DEFAULTS key is already in messages after construction, so in practice an unknown
        // key falls through to the key text itself rather than to null.
        String text = messages.getOrDefault(key, DEFAULTS.getOrDefault(key, key));
        // Arguments are read as name/value pairs; a trailing unpaired name is ignored. For example
        // get("spawn-cooldown", "seconds", "3") yields the prefix plus "Give it 3s before putting
        // another one down." Placeholders with no matching pair stay as literal {name}.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
        }
        return prefix + text;
    }

    /** The message without the chat prefix - for embedding in component builders. */
    String plain(String key, String... placeholders) {
        String full = get(key, placeholders);
        // Cutting prefix.length() characters works because get() always starts its result with
        // exactly this prefix.
        return prefix.isEmpty() ? full : full.substring(prefix.length());
    }

    String prefix() {
        return prefix;
    }

    private static String colour(String raw) {
        // Turns '&'-codes into the section-sign codes the client renders.
        return raw == null ? "" : ChatColor.translateAlternateColorCodes('&', raw);
    }

    /** Every message the plugin needs, with its default text. */
    static Map<String, String> defaults() {
        return DEFAULTS;
    }

    /**
     * Same text as the constructor's fallback prefix.
     */
    static String defaultPrefix() {
        return "&b[Skateboards] &7";
    }
}
