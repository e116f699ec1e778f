/*
 * Reads chat strings from the config's messages section, falling back to its defaults and then to
 * the key itself. component and plain both build their text through fill before Text.mm parses it.
 */
package ai.resourcepack.addons.paintball;

import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Chat text from config.yml. Raw strings are MiniMessage; {prefix} expands to
 * whatever messages.prefix says.
 */
public final class Messages {

    private final ConfigurationSection own;
    private final ConfigurationSection defaults;

    public Messages(FileConfiguration config) {
        this.own = config.getConfigurationSection("messages");
        this.defaults = config.getDefaults() == null ? null
                : config.getDefaults().getConfigurationSection("messages");
    }

    /**
     * A key found in neither section comes back as the key itself, so a missing entry shows its
     * own name in chat.
     */
    public String raw(String key) {
        String value = own == null ? null : own.getString(key);
        if (value == null && defaults != null) value = defaults.getString(key);
        return value == null ? key : value;
    }

    public Component component(String key, String... pairs) {
        return Text.mm(fill(key, true, pairs));
    }

    /** Same wording with the MiniMessage stripped. */
    public String plain(String key, String... pairs) {
        return PlainTextComponentSerializer.plainText().serialize(
                Text.mm(fill(key, true, pairs)));
    }

    private String fill(String key, boolean escape, String... pairs) {
        String s = raw(key);
        // The prefix entry is never expanded into itself; placeholders inside the prefix text are
        // still filled by the loop below, which runs afterwards.
        if (s.contains("{prefix}") && !key.equals("prefix")) {
            s = s.replace("{prefix}", raw("prefix"));
        }
        // Pairs run name, value, name, value; a trailing unpaired name is skipped and a null value
        // becomes empty. Example: ("player", "Ann") turns "{player} joined" into "Ann joined".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String value = pairs[i + 1] == null ? "" : pairs[i + 1];
            s = s.replace("{" + pairs[i] + "}", escape ? Text.MM.escapeTags(value) : value);
        }
        return s;
    }
}
