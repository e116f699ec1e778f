package ai.resourcepack.addons.cutscenes.text;

import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads the "messages" section of the given config, falling back to the
 * section of its defaults.
 */
public final class Messages {

    private final ConfigurationSection own;
    private final ConfigurationSection defaults;

    public Messages(FileConfiguration config) {
        this.own = config.getConfigurationSection("messages");
        org.bukkit.configuration.Configuration bundled = config.getDefaults();
        this.defaults = bundled == null ? null : bundled.getConfigurationSection("messages");
    }

    /** Raw MiniMessage string for a key; the key itself when it is not set. */
    public String raw(String key) {
        String s = own == null ? null : own.getString(key);
        if (s == null && defaults != null) s = defaults.getString(key);
        return s == null ? key : s;
    }

    /** Parsed component with {placeholders} substituted. */
    public Component component(String key, String... pairs) {
        return Text.mm(fill(key, pairs));
    }

    /** Send a message, unless the string is empty (silently disabled). */
    public void send(CommandSender to, String key, String... pairs) {
        if (to == null) return;
        String raw = raw(key);
        if (raw.isEmpty()) return;
        Text.send(to, component(key, pairs));
    }

    private String fill(String key, String... pairs) {
        String raw = raw(key);
        if (raw.contains("{prefix}") && !key.equals("prefix")) {
            raw = raw.replace("{prefix}", raw("prefix"));
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String value = pairs[i + 1] == null ? "" : pairs[i + 1];
            raw = raw.replace("{" + pairs[i] + "}", Text.MM.escapeTags(value));
        }
        return raw;
    }
}
