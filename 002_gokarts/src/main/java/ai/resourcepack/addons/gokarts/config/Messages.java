package ai.resourcepack.addons.gokarts.config;

import ai.resourcepack.addons.gokarts.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.gokarts.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import ai.resourcepack.addons.gokarts.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Every piece of flavour text. Values are MiniMessage. A message missing from the server's
 * {@code messages} section falls back to the config defaults, and then to its own key.
 */
public final class Messages {

    /**
     * Null when the server's config has no messages section. raw() then goes straight to the
     * defaults.
     */
    private final ConfigurationSection own;
    private final ConfigurationSection defaults;

    public Messages(FileConfiguration config) {
        this.own = config.getConfigurationSection("messages");
        var defaultConfig = config.getDefaults();
        // Null when no defaults are attached or they have no messages section.
        this.defaults = defaultConfig == null ? null : defaultConfig.getConfigurationSection("messages");
    }

    /** Raw template with any {@code {placeholder}} tokens intact. */
    public String raw(String key) {
        String value = own == null ? null : own.getString(key);
        if (value == null && defaults != null) {
            value = defaults.getString(key);
        }
        // The last resort, so a missing message shows its own key instead of failing.
        return value == null ? key : value;
    }

    /** Renders a message, substituting {@code {token}} pairs. Substituted values are escaped, so a
     *  player's name can never smuggle in MiniMessage tags of its own.
     *
     *  <p>{@code {prefix}} is itself a message, filled in on every other message. */
    public Component component(String key, String... pairs) {
        return Text.mm(fill(key, true, pairs));
    }

    /** The same message rendered to plain text. */
    public String plain(String key, String... pairs) {
        return PlainTextComponentSerializer.plainText()
                .serialize(Text.mm(fill(key, true, pairs)));
    }

    private String fill(String key, boolean escape, String... pairs) {
        String value = raw(key);
        // The prefix goes in first, unescaped, so its own tags render and any {token} inside it is
        // filled by the pairs below. The key "prefix" is skipped so it never inserts itself.
        if (value.contains("{prefix}") && !key.equals("prefix")) {
            value = value.replace("{prefix}", raw("prefix"));
        }
        // Pairs are key, value, key, value. A trailing key without a value is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // A null value renders as nothing, not as "null".
            String v = pairs[i + 1] == null ? "" : pairs[i + 1];
            // Every occurrence of the token is replaced.
            value = value.replace("{" + pairs[i] + "}", escape ? Text.MM.escapeTags(v) : v);
        }
        return value;
    }

}
