package ai.resourcepack.addons.cutscenes.text;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.RPEnginePlugin;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Resolves placeholders in dialogue lines: the engine's dialogue values as
 * a local resolver, PlaceholderAPI when it is installed. Resolves per
 * player, at display time.
 */
public final class Placeholders {

    /** {token} as a local value. Deliberately narrow: arbitrary braces in
     * text stay as they are. */
    private static final Pattern BRACED = Pattern.compile("\\{([A-Za-z0-9_.-]{1,48})}");

    private static volatile Method papi;
    private static volatile long lookedAt;

    private Placeholders() {}

    /** Resolve a dialogue line for a player. Order: {player}, engine values,
     * PlaceholderAPI. */
    public static String fill(RPEnginePlugin engine, Player p, String text) {
        if (text == null || text.isEmpty() || p == null) return text == null ? "" : text;
        String out = text.replace("{player}", p.getName());
        if (out.indexOf('{') >= 0 && engine != null) {
            Matcher m = BRACED.matcher(out);
            StringBuilder b = new StringBuilder();
            while (m.find()) {
                Optional<String> v = engine.dialogs().value(p, m.group(1));
                m.appendReplacement(b, Matcher.quoteReplacement(v.orElse(m.group())));
            }
            m.appendTail(b);
            out = b.toString();
        }
        if (out.indexOf('%') >= 0) out = papi(p, out);
        return out;
    }

    /** PlaceholderAPI pass. Without the plugin, the line stays untouched. */
    private static String papi(Player p, String text) {
        Method m = papiMethod();
        if (m == null) return text;
        try {
            Object r = m.invoke(null, p, text);
            return r instanceof String s ? s : text;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return text;
        }
    }

    private static Method papiMethod() {
        Method m = papi;
        if (m != null) return m;
        // While the plugin is missing, look it up again at most every 30
        // seconds, so a plugin loaded later is still found.
        long now = System.currentTimeMillis();
        if (now - lookedAt < 30_000L) return null;
        lookedAt = now;
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) return null;
        try {
            Class<?> c = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            m = c.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            papi = m;
            return m;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The translation of an item for a player language, null for no
     * translation. Keys are case-insensitive and _ and - count as equal. */
    public static SceneWire.Translation translation(SceneWire.ScreenItem item, String locale) {
        return pick(item.translations, locale);
    }

    /** The matching entry of a translation map: exact first, then the
     * language, then any other variant of the language.
     * Null for an empty map, an empty locale or no match. */
    static <T> T pick(Map<String, T> translations, String locale) {
        if (translations == null || translations.isEmpty() || locale == null || locale.isBlank()) {
            return null;
        }
        String want = norm(locale);
        String lang = want.contains("_") ? want.substring(0, want.indexOf('_')) : want;
        T byLang = null;
        T anyOfLang = null;
        for (Map.Entry<String, T> e : translations.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            String k = norm(e.getKey());
            if (k.equals(want)) return e.getValue();
            if (k.equals(lang)) byLang = e.getValue();
            else if (anyOfLang == null && k.startsWith(lang + "_")) anyOfLang = e.getValue();
        }
        return byLang != null ? byLang : anyOfLang;
    }

    static String norm(String locale) {
        return locale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /** The client language, defaults to "en_us" when it cannot be read. */
    public static String locale(Player p) {
        try {
            return p.getLocale();
        } catch (RuntimeException e) {
            return "en_us";
        }
    }
}
