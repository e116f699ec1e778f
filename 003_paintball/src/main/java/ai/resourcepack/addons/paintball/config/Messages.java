package ai.resourcepack.addons.paintball.config;

import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import ai.resourcepack.addons.paintball.team.Paint;
import ai.resourcepack.addons.paintball.team.Skin;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.addons.paintball.text.Text;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Reads the messages block with the built-in defaults behind it, so a missing key still prints. */
public final class Messages {

    private final ConfigurationSection own;
    private final ConfigurationSection defaults;

    public Messages(FileConfiguration config) {
        // Null when the file has no messages block. Every lookup checks for null, so a missing
        // block falls through to the defaults.
        this.own = config.getConfigurationSection("messages");
        this.defaults = config.getDefaults() == null ? null : config.getDefaults().getConfigurationSection("messages");
    }

    /** The raw template for {@code key}, or the key itself when none is set. */
    public String raw(String key) {
        String value = own == null ? null : own.getString(key);
        if (value == null && defaults != null) {
            value = defaults.getString(key);
        }
        // A missing key prints as the key itself rather than blank, which makes the absent line
        // easy to spot.
        return value == null ? key : value;
    }

    /** A message, prefixed once, with each {@code {name}} filled from the pairwise arguments. */
    public Component component(String key, String... pairs) {
        return Text.mm(fill(key, true, pairs));
    }

    /** The same, as plain text, for the places that cannot render components. */
    public String plain(String key, String... pairs) {
        return PlainTextComponentSerializer.plainText().serialize(Text.mm(fill(key, true, pairs)));
    }

    /** A team's display name, from its own team-* line or from the team itself. */
    public String name(Team team) {
        return named("team-" + team.id(), team.display());
    }

    /** A colour's display name, from its own colour-* line or from the paint itself. */
    public String name(Paint paint) {
        return named("colour-" + paint.id(), paint.display());
    }

    /** A marker's display name, from its own marker-* line or from the marker itself. */
    public String name(Skin skin) {
        return named("marker-" + skin.name().toLowerCase(Locale.ROOT), skin.display());
    }

    private String named(String key, String fallback) {
        String value = own == null ? null : own.getString(key);
        if (value == null && defaults != null) {
            value = defaults.getString(key);
        }
        // A configured name is rendered and flattened to plain text, so MiniMessage tags never
        // reach a name. The fallback is returned as given.
        return value == null ? fallback : PlainTextComponentSerializer.plainText().serialize(Text.mm(value));
    }

    /**
     * Fills {@code key}, escaping the supplied values when {@code escape} is set so that
     * text such as a player's name is never parsed as tags.
     */
    private String fill(String key, boolean escape, String... pairs) {
        String value = raw(key);
        // Templates may embed the shared prefix; the prefix itself is left alone.
        if (value.contains("{prefix}") && !key.equals("prefix")) {
            value = value.replace("{prefix}", raw("prefix"));
        }
        // Pairs are read as name then value. A trailing name with no value is ignored, so
        // ("player", "Sam", "kills") fills only {player}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // A null value fills the placeholder with nothing rather than the text "null".
            String supplied = pairs[i + 1] == null ? "" : pairs[i + 1];
            value = value.replace("{" + pairs[i] + "}", escape ? Text.MM.escapeTags(supplied) : supplied);
        }
        return value;
    }
}
