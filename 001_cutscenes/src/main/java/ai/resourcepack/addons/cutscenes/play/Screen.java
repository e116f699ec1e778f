package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import ai.resourcepack.addons.cutscenes.text.Placeholders;
import ai.resourcepack.addons.cutscenes.text.Text;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.TransitionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The on-screen layer for one run: HUD, subtitle and letterbox, decided from a scene clock position
 * and written to the viewers. Players join midway, so {@link #tick} catches each one up to "now"
 * rather than replaying history.
 *
 * <p>Subtitles travel over whichever channel the server has chosen ({@code subtitle-style}): the
 * action bar by default, or the title's subtitle line. The bottom letterbox bar always uses the
 * action bar, and is composed onto the subtitle line when both share it; the top bar is a boss bar.
 * The title's stay is short and re-sent every refresh, so the subtitle tracks the clock.
 */
final class Screen {

    /**
     * These ids are fixed, so orElseThrow makes a malformed one fail when the class loads rather
     * than on first use.
     */
    private static final ContentId BLACK = ContentId.of("cutscenes", "black").orElseThrow();
    private static final ContentId WHITE = ContentId.of("cutscenes", "white").orElseThrow();
    private static final ContentId BAR_TOP = ContentId.of("cutscenes", "bar_top").orElseThrow();
    private static final ContentId BAR_BOTTOM = ContentId.of("cutscenes", "bar_bottom").orElseThrow();

    /** How often, in ticks, to re-send an unchanged line. */
    private static final int ACTION_BAR_REFRESH = 20;

    /** How many copies of the bar glyph make up one half-band. */
    private static final int BAR_TILES = 4;

    /** The widest single space shift asked of the overlays, in pixels. */
    private static final int SHIFT_CHUNK = 1000;

    /**
     * A live HUD placement and the clock tick its {@code length} runs out on, or
     * {@link Integer#MAX_VALUE} when it should stay up for the run.
     */
    private record Hud(String id, SceneWire.ScreenItem item, int end) {
    }

    /** What was last sent and when, to throttle resends and know what to clear. */
    private record Sent(String text, int at) {
    }

    private final Run run;
    private final RPEnginePlugin engine;
    /** Every HUD this run has shown (and not since hidden), so cleanup can clear each one. */
    private final List<Hud> huds = new ArrayList<>();
    private BossBar topBar;
    /** The line last written to each viewer's action bar, and when; for throttling and clearing. */
    private final Map<UUID, Sent> actionBars = new HashMap<>();
    /** The subtitle last written to each viewer's title, and when; for throttling and clearing. */
    private final Map<UUID, Sent> titleLines = new HashMap<>();
    /** The line currently being revealed, to notice it turning over as the timeline advances. */
    private SceneWire.ScreenItem subtitle;
    /** How many letters of {@link #subtitle} have been voiced so far. */
    private int voiced;

    Screen(Run run) {
        this.run = run;
        this.engine = run.plugin().engine();
    }

    /** Show one scheduled screen item. */
    void fire(SceneWire.ScreenItem item, int t) {
        if (item.kind == null) {
            return;
        }
        switch (item.kind) {
            case "transition" -> {
                // A null id goes through the same parse check as a malformed one and is dropped
                // with it.
                var id = ContentId.parse(item.id == null ? "" : item.id);
                if (id.isEmpty()) {
                    return;
                }
                // The hold comes from the item, or - when omitted - from the transition's own info;
                // ten ticks when that cannot be found either.
                int hold = item.hold != null ? item.hold
                        : engine.transitions().info(id.get()).map(TransitionInfo::holdTicks).orElse(10);
                // Engine transitions are played per viewer.
                for (Player p : run.viewers()) {
                    // A negative hold from the scene is clamped to zero. The callback is empty
                    // because nothing here waits on the transition ending.
                    engine.transitions().play(p, id.get(), Math.max(0, hold), () -> { });
                }
            }
            case "title" -> {
                // Stay defaults to 60 ticks; fade in and out are a fixed 10 ticks each around it.
                int stay = item.length == null ? 60 : item.length;
                for (Player p : run.viewers()) {
                    SceneWire.Translation tr = Placeholders.translation(item, Placeholders.locale(p));
                    String title = words(p, tr != null && tr.text != null ? tr.text : item.text);
                    String sub = words(p, tr != null && tr.subtitle != null ? tr.subtitle : item.subtitle);
                    // An empty title is sent as a single space, so the call always carries a title
                    // alongside the subtitle.
                    p.sendTitle(title.isEmpty() ? " " : title, sub, 10, stay, 10);
                }
                if (item.voice != null) {
                    run.playSound(item.voice, null, 1.0, 1.0);
                }
            }
            case "dialog" -> {
                if (item.id == null) {
                    return;
                }
                boolean shown = false;
                for (Player p : run.viewers()) {
                    // This uses |= rather than ||, so show still runs for every viewer after one
                    // has succeeded.
                    shown |= engine.dialogs().show(p, item.id);
                }
                // Only a dialog that actually opened may pause the run around it.
                if (shown && item.pause) {
                    run.pauseForDialog();
                }
            }
            case "fade" -> fade(item, false);
            case "flash" -> fade(item, true);
            case "hud" -> {
                if (item.id == null) {
                    return;
                }
                // A missing, zero or negative length keeps the HUD up until the run's cleanup.
                int end = item.length != null && item.length > 0 ? t + item.length : Integer.MAX_VALUE;
                // Seed the values before showing the overlay; a null value clears it.
                for (Player p : run.viewers()) {
                    if (item.values != null) {
                        for (var v : item.values.entrySet()) {
                            engine.overlays().set(p, v.getKey(),
                                    v.getValue() == null ? null : Placeholders.fill(engine, p, v.getValue()));
                        }
                    }
                    engine.overlays().show(p, item.id);
                }
                // The same id fired twice is kept as two entries; each one expires and clears on
                // its own.
                huds.add(new Hud(item.id, item, end));
            }
            default -> { }
        }
    }

    /** A viewer's text with placeholders resolved and colour codes interpreted, ready to send. */
    private String words(Player p, String raw) {
        return Text.colour(Placeholders.fill(engine, p, raw == null ? "" : raw));
    }

    /** Show a fade (or a flash) as a full-screen glyph title, or, without the icon pack, blindness for a fade. */
    private void fade(SceneWire.ScreenItem item, boolean flash) {
        // A flash goes up instantly, holds, and goes straight down again: that shape is the effect.
        int in = flash ? 1 : Math.max(0, item.length == null ? 10 : item.length);
        int hold = Math.max(0, item.hold == null ? (flash ? 2 : 10) : item.hold);
        int out = flash ? Math.max(1, item.length == null ? 8 : item.length) : in;
        String hex = colour(item.color, flash ? "ffffff" : "000000");
        // Only exact black uses the black glyph; every other colour, white included, tints the
        // white glyph.
        boolean black = hex.equals("000000");
        Optional<String> glyph = engine.icons().character(black ? BLACK : WHITE);
        for (Player p : run.viewers()) {
            if (glyph.isPresent()) {
                // Black uses its own glyph; any other colour tints the white glyph.
                p.sendTitle((black ? "§f" : legacyHex(hex)) + glyph.get(), "", in, hold, out);
            } else if (!flash) {
                // Blindness lasts the whole fade, 30 ticks with the defaults, at amplifier 0 with
                // no particles or icon.
                p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, in + out + hold, 0, false, false, false));
            }
            // No icon pack and a flash: nothing is shown.
        }
    }

    /** A six-digit hex from a scene field, or the fallback when it isn't one. */
    static String colour(String raw, String fallback) {
        if (raw == null) {
            return fallback;
        }
        // Examples: " #FFaa00 " becomes "ffaa00"; "#fff" is not six digits, so it gives the
        // fallback.
        String h = raw.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("#")) {
            h = h.substring(1);
        }
        return h.matches("[0-9a-f]{6}") ? h : fallback;
    }

    /** Chat-colour API hex form: {@code §x§r§r§g§g§b§b}. */
    static String legacyHex(String hex) {
        // Example: "ff8800" becomes "§x§f§f§8§8§0§0". The callers only pass the six-digit output
        // of colour.
        StringBuilder b = new StringBuilder("§x");
        for (char c : hex.toCharArray()) {
            b.append('§').append(c);
        }
        return b.toString();
    }

    /** Bring the screen to clock tick {@code t}: expire HUDs, set the letterbox, then write the current subtitle. */
    void tick(int t) {
        // HUDs expire first. An end of Integer.MAX_VALUE never satisfies t >= end for an earlier
        // tick.
        Iterator<Hud> it = huds.iterator();
        while (it.hasNext()) {
            Hud h = it.next();
            if (t >= h.end()) {
                hide(h);
                it.remove();
            }
        }
        boolean letterbox = letterboxAt(t);
        setTopBar(letterbox);
        SceneWire.ScreenItem now = subtitleAt(t);
        // Reset the voice cursor only when the line turns over.
        if (now != subtitle) {
            subtitle = now;
            voiced = 0;
        }
        if (now != null) {
            voice(now, t);
        }
        // The style is read every tick, so every viewer in a run follows the current setting.
        boolean asTitle = "title".equals(run.plugin().settings().subtitleStyle());
        for (Player p : run.viewers()) {
            String line = now == null ? "" : subtitleLine(now, p, t);
            if (asTitle) {
                // Rendered into the title's subtitle line; the action bar carries only the bottom bar.
                sendTitleSubtitle(p, line, t);
                // In title style, an empty composed line centres the bottom bar on the origin.
                sendActionBar(p, letterbox ? compose("", true) : "", t);
            } else {
                sendActionBar(p, compose(line, letterbox), t);
            }
        }
    }

    /**
     * Voice the letters the clock has newly revealed: at most one sound per tick, on a non-blank
     * letter whose index is a multiple of {@code voice-every}. A line without typewriter is voiced once.
     */
    private void voice(SceneWire.ScreenItem now, int t) {
        String text = now.text == null ? "" : now.text;
        int letters = Text.letters(text);
        // Worked example: at 0.5 letters per tick, 7 ticks after the line starts gives floor(3.5)
        // = 3 letters.
        int shown = now.typewriter
                ? (int) Math.min(letters, Math.floor((t - now.t) * run.plugin().settings().lettersPerTick()))
                : letters;
        if (now.typewriter && now.voice != null && shown > voiced) {
            String plain = Text.plain(Text.ampersand(text));
            int every = run.plugin().settings().voiceEvery();
            // One sound per advance at most.
            for (int i = voiced; i < shown && i < plain.length(); i++) {
                // Example: with every = 3, voiced = 2 and shown = 5, only index 3 can sound, and
                // only if it is not blank.
                if (!Character.isWhitespace(plain.charAt(i)) && i % every == 0) {
                    run.playSound(now.voice, null, 0.6, 1.0);
                    break;
                }
            }
        } else if (!now.typewriter && now.voice != null && voiced == 0) {
            run.playSound(now.voice, null, 1.0, 1.0);
        }
        // The cursor advances even when nothing sounded, so skipped letters are never voiced
        // later.
        voiced = now.typewriter ? shown : Math.max(1, shown);
    }

    /**
     * The legacy line a viewer sees for the current subtitle, typewriter applied to the text only.
     * The line is built from the MiniMessage format, with the revealed slice and speaker inserted.
     */
    private String subtitleLine(SceneWire.ScreenItem item, Player p, int t) {
        // Text and speaker in the viewer's own locale and placeholders.
        SceneWire.Translation tr = Placeholders.translation(item, Placeholders.locale(p));
        String text = Placeholders.fill(engine, p, tr != null && tr.text != null ? tr.text : item.text == null ? "" : item.text);
        String speakerText = tr != null && tr.speaker != null ? tr.speaker : item.speaker;
        int letters = Text.letters(text);
        // The reveal here uses the filled, translated text. subtitleAt measures the raw text
        // instead.
        int shown = item.typewriter
                ? (int) Math.min(letters, Math.floor((t - item.t) * run.plugin().settings().lettersPerTick()))
                : letters;
        String revealed = Text.reveal(text, shown);
        boolean speaker = speakerText != null && !speakerText.isBlank();
        String format = run.plugin().messages().raw(speaker ? "subtitle-format" : "subtitle-format-no-speaker");
        Component c = Text.mm(format,
                Placeholder.component("speaker", Text.ampersand(speaker ? Placeholders.fill(engine, p, speakerText) : "")),
                Placeholder.component("text", Text.ampersand(revealed)));
        return Text.legacy(c);
    }

    /** The active subtitle at {@code t}: the last one whose window has not elapsed. */
    private SceneWire.ScreenItem subtitleAt(int t) {
        SceneWire.ScreenItem found = null;
        for (SceneWire.ScreenItem s : run.screenItems()) {
            // A subtitle that has not started yet is ignored.
            if (!"subtitle".equals(s.kind) || s.t > t) {
                continue;
            }
            int letters = Text.letters(s.text == null ? "" : s.text);
            // Example: 30 letters at 0.5 letters per tick gives a 60-tick reveal, so the default
            // window is 120 ticks; without typewriter it is 60.
            int reveal = s.typewriter ? (int) Math.ceil(letters / run.plugin().settings().lettersPerTick()) : 0;
            int length = s.length != null && s.length > 0 ? s.length : reveal + 60;
            if (t < s.t + length) {
                // Later items in list order override earlier ones that are still in their window.
                found = s;
            }
        }
        return found;
    }

    /** Whether the letterbox bars should be up at {@code t}, the scene flag or a letterbox item's run. */
    private boolean letterboxAt(int t) {
        if (run.scene().settings != null && run.scene().settings.letterbox) {
            return true;
        }
        for (SceneWire.ScreenItem s : run.screenItems()) {
            if ("letterbox".equals(s.kind) && s.t <= t) {
                int length = s.length != null && s.length > 0 ? s.length : Integer.MAX_VALUE;
                // The long arithmetic stops s.t + Integer.MAX_VALUE from overflowing. Without a
                // positive length, a letterbox stays up from its start.
                if (t < (long) s.t + length) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The bar glyph repeated to fill one half-band horizontally, or empty without the icon pack. */
    private Optional<String> bar(ContentId icon) {
        Optional<String> glyph = engine.icons().character(icon);
        if (glyph.isEmpty()) {
            return glyph;
        }
        // Each copy after the first is drawn one pixel further left than it would otherwise start.
        String back = engine.overlays().space(-1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < BAR_TILES; i++) {
            if (i > 0) {
                b.append(back);
            }
            b.append(glyph.get());
        }
        return Optional.of(b.toString());
    }

    /**
     * The action bar line: the subtitle, with the bottom bar centred on it when the letterbox is up.
     * The bar is drawn first and shifted back so the text follows unmoved.
     */
    private String compose(String line, boolean letterbox) {
        if (!letterbox) {
            return line;
        }
        Optional<String> glyph = bar(BAR_BOTTOM);
        if (glyph.isEmpty()) {
            return line;
        }
        // §0 draws the bar black, and §r stops that colour from reaching the subtitle.
        String g = "§0" + glyph.get() + "§r";
        int w = engine.overlays().width(glyph.get());
        // measured after stripping, so a coloured subtitle centres on its visible glyphs
        int textWidth = line.isEmpty() ? 0 : engine.overlays().width(ChatColor.stripColor(line));
        // Example: text 100 wide and bar 60 wide give before = 20 and after = -80, so the text
        // starts back at the origin. Integer division can leave an odd difference one pixel off.
        int before = (textWidth - w) / 2;
        int after = -(before + w);
        return shift(before) + g + shift(after) + line;
    }

    /** {@code pixels} of horizontal movement, as space characters; empty for none, negative left. */
    private String shift(int pixels) {
        StringBuilder b = new StringBuilder();
        // Large shifts are split into chunks, e.g. -2500 becomes -1000, -1000, -500. A shift of 0
        // yields an empty string.
        for (int left = pixels; left != 0; ) {
            int step = Math.max(-SHIFT_CHUNK, Math.min(SHIFT_CHUNK, left));
            // spaces draw nothing but move the glyphs after them
            b.append(engine.overlays().space(step));
            left -= step;
        }
        return b.toString();
    }

    /** Send a line on the action bar, only when it changed or is due a refresh. */
    private void sendActionBar(Player p, String text, int t) {
        Sent last = actionBars.get(p.getUniqueId());
        String was = last == null ? "" : last.text();
        // unchanged and not due a refresh: skip the packet
        if (text.equals(was) && (text.isEmpty() || (last != null && t - last.at() < ACTION_BAR_REFRESH))) {
            return;
        }
        actionBars.put(p.getUniqueId(), new Sent(text, t));
        // nothing shown and nothing to clear: do not send a pointless empty packet
        if (text.isEmpty() && was.isEmpty()) {
            return;
        }
        // fromLegacy turns the § codes into components the action bar can show.
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new net.md_5.bungee.api.chat.TextComponent(
                net.md_5.bungee.api.chat.TextComponent.fromLegacy(text)));
    }

    /**
     * The subtitle line on the title's subtitle slot, for the {@code title} sub-style, under a blank
     * title (0/30/5), re-sent while it stays. Clearing resets the title, but only if we had shown a line.
     */
    private void sendTitleSubtitle(Player p, String line, int t) {
        Sent last = titleLines.get(p.getUniqueId());
        String was = last == null ? "" : last.text();
        // unchanged and not due a refresh: skip the packet
        if (line.equals(was) && (line.isEmpty() || (last != null && t - last.at() < ACTION_BAR_REFRESH))) {
            return;
        }
        titleLines.put(p.getUniqueId(), new Sent(line, t));
        if (line.isEmpty()) {
            // reset only if something of ours is showing
            if (!was.isEmpty()) {
                p.resetTitle();
            }
        } else {
            // Zero fade-in keeps resends from flickering. The 5-tick fade-out only plays after the
            // last resend.
            p.sendTitle(" ", line, 0, 30, 5);
        }
    }

    /** Show or hide the top half of the letterbox for every viewer. */
    private void setTopBar(boolean on) {
        // Without the icon pack no bar is created, and the next tick tries again.
        if (on && topBar == null) {
            Optional<String> glyph = bar(BAR_TOP);
            if (glyph.isEmpty()) {
                return;
            }
            // The bar glyph is drawn in black (§0) so the band reads as black.
            topBar = Bukkit.createBossBar("§0" + glyph.get(), BarColor.WHITE, BarStyle.SOLID, new BarFlag[0]);
            // Progress 0 leaves the bar's fill empty, so the title glyph draws the band.
            topBar.setProgress(0.0);
        } else if (!on && topBar != null) {
            topBar.removeAll(); // drops every player, so no loop over viewers is needed
            topBar = null;
        }
        // While the bar is up every viewer is added, so those who joined after it was created are
        // caught up too.
        if (on) {
            for (Player p : run.viewers()) {
                topBar.addPlayer(p);
            }
        }
    }

    private void hide(Hud h) {
        for (Player p : run.viewers()) {
            clearHud(p, h);
        }
    }

    private void clearHud(Player p, Hud h) {
        engine.overlays().hide(p, h.id());
        // Clear the values this HUD set rather than leaving them behind.
        if (h.item().values != null) {
            for (String k : h.item().values.keySet()) {
                engine.overlays().set(p, k, null);
            }
        }
    }

    /** Clear everything this run put up for {@code p}: HUDs, bars, subtitle. */
    void clear(Player p) {
        // The per-viewer clear leaves the HUD list intact, because other viewers may still see
        // those HUDs.
        for (Hud h : huds) {
            clearHud(p, h);
        }
        if (topBar != null) {
            topBar.removePlayer(p);
        }
        // Clear each channel only where we last wrote something.
        Sent bar = actionBars.remove(p.getUniqueId());
        if (bar != null && !bar.text().isEmpty()) {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new net.md_5.bungee.api.chat.TextComponent(""));
        }
        Sent title = titleLines.remove(p.getUniqueId());
        if (title != null && !title.text().isEmpty()) {
            p.resetTitle();
        }
    }

    /** Clear everything this run put up, for every viewer. */
    void clear() {
        for (Player p : run.viewers()) {
            clear(p);
        }
        // The HUD list is emptied only after every viewer's HUDs have been cleared from it.
        huds.clear();
        if (topBar != null) {
            topBar.removeAll();
            topBar = null;
        }
        actionBars.clear();
        titleLines.clear();
    }
}
