package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.config.Messages;
import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.format.TextDecoration;
import ai.resourcepack.addons.paintball.team.Paint;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.addons.paintball.text.Text;
import ai.resourcepack.engine.api.Overlays;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Every piece of on-screen text during a match, per player:
 *
 * <ul>
 *   <li>the overlay HUD (scores, clock, ammo, banners, the kill feed), resent only when
 *       its text changes;
 *   <li>the Tab list (header, footer and optional scoreboard grid) through {@link TabList};
 *   <li>floating name tags over heads - Bukkit teams with collisions off.
 * </ul>
 *
 * The modes share one set of elements; FFA swaps the team-score block for a personal
 * "your kills / leader" block.
 */
final class Hud {

    /** How many kill-feed rows the overlay carries. */
    private static final int FEED_LINES = 3;

    /** The two-team variant of the per-line feed layers. */
    private static final String[] FEED_SUFFIXES = {"", "_kr", "_kb", "_vr", "_vb"};

    /** The FFA variant: killer and victim names share neutral layers. */
    private static final String[] FFA_FEED_SUFFIXES = {"", "_k", "_v"};

    /** Splat colours drawn on the first FFA splat lane; every other colour uses the second. */
    private static final Set<Paint> FFA_SPLAT_A =
            EnumSet.of(Paint.RED, Paint.BLUE, Paint.GREEN, Paint.ORANGE, Paint.YELLOW);

    /** The power card's width. */
    private static final int CARD_W = 26;

    /** The blank gap between the power card and the ammo panel. */
    private static final int CARD_GAP = 3;

    /** The ammo panel's width. */
    private static final int PANEL_W = 74;

    /** The ammo bar's widest fill, in pixels - the full hopper. */
    private static final int BAR_W = 62;

    /** Power-card frames, `w_card_0` (nothing ready) to `w_card_18` (ready). */
    private static final int CARD_FRAMES = 19;

    /** The hopper fraction that counts as low ammo. */
    private static final double LOW_AMMO = 0.25;

    /** Start-ring frames, `ring_start_0` to `ring_start_9`. */
    private static final int START_RING_FRAMES = 10;

    /** Respawn-ring frames, `ring_respawn_0` to `ring_respawn_29` (full). */
    private static final int RESPAWN_RING_FRAMES = 30;

    /** The fading splat's frame count (`hud_splat_..._0` - `hud_splat_..._4`). */
    private static final int SPLAT_FADE_FRAMES = 5;

    /** Ticks the splat holds at full strength before it fades. */
    private static final int SPLAT_HOLD = 10;

    /** Ticks per fade frame of the splat. */
    private static final int SPLAT_STEP = 4;

    private final Game game;

    /** One board shared by every player: entries are player names, or body UUIDs for bots. */
    private final Scoreboard board;

    private final TabList tab;

    /** Last drawn overlay state per player, so a steady match never resends identical text. */
    private final Map<UUID, String> drawn = new HashMap<>();

    /** Which overlay each player was last shown. */
    private final Map<UUID, String> shown = new HashMap<>();

    /** The in-match name-tag state last applied ({@code null} until the first apply). */
    private Boolean tagsShown;

    /**
     * Only meaningful once tagsShown is non-null.
     */
    private boolean tagsToEnemies;

    /**
     * Name-tag visibility set here is overwritten on every team by the first gameNameTags call.
     */
    Hud(Game game) {
        this.game = game;
        this.tab = new TabList(game, this);
        board = Bukkit.getScoreboardManager().getNewScoreboard();
        for (Team t : Team.values()) {
            org.bukkit.scoreboard.Team st =
                    board.registerNewTeam((t == Team.RED ? "a_" : "b_") + t.id());
            st.setColor(t == Team.RED ? ChatColor.RED : ChatColor.BLUE);
            st.setOption(org.bukkit.scoreboard.Team.Option.NAME_TAG_VISIBILITY,
                    org.bukkit.scoreboard.Team.OptionStatus.FOR_OWN_TEAM);
            st.setOption(org.bukkit.scoreboard.Team.Option.COLLISION_RULE,
                    org.bukkit.scoreboard.Team.OptionStatus.NEVER);
            st.setAllowFriendlyFire(false);
        }
        // In FFA every fighter shares one plain, tagless team: no colour, no caption.
        org.bukkit.scoreboard.Team all = board.registerNewTeam("c_ffa");
        all.setOption(org.bukkit.scoreboard.Team.Option.NAME_TAG_VISIBILITY,
                org.bukkit.scoreboard.Team.OptionStatus.NEVER);
        all.setOption(org.bukkit.scoreboard.Team.Option.COLLISION_RULE,
                org.bukkit.scoreboard.Team.OptionStatus.NEVER);
    }

    /**
     * Switches the floating name tags:
     * <ul>
     *   <li>{@code shown == false} - no tags at all;</li>
     *   <li>{@code shown, !enemies} - tags visible to team mates only;</li>
     *   <li>{@code shown, enemies} - tags visible to everyone.</li>
     * </ul>
     * Cheap to call every tick - it only touches Bukkit when the state actually changes.
     */
    void gameNameTags(boolean shown, boolean enemies) {
        // The null check comes first so the first call always applies, and so a null Boolean is
        // never unboxed.
        if (tagsShown != null && tagsShown == shown && tagsToEnemies == enemies) {
            return;
        }
        tagsShown = shown;
        tagsToEnemies = enemies;
        org.bukkit.scoreboard.Team.OptionStatus status = !shown
                ? org.bukkit.scoreboard.Team.OptionStatus.NEVER
                : enemies ? org.bukkit.scoreboard.Team.OptionStatus.ALWAYS
                          : org.bukkit.scoreboard.Team.OptionStatus.FOR_OWN_TEAM;
        // In FFA the tagless team stays tagless; there is nobody to be friends with.
        for (org.bukkit.scoreboard.Team st : board.getTeams()) {
            boolean everybody = st.getName().equals("c_ffa");
            // FOR_OWN_TEAM on the shared FFA team would show every fighter's tag to every other
            // fighter, so that team falls back to NEVER. ALWAYS still applies to it.
            st.setOption(org.bukkit.scoreboard.Team.Option.NAME_TAG_VISIBILITY,
                    everybody && status == org.bukkit.scoreboard.Team.OptionStatus.FOR_OWN_TEAM
                            ? org.bukkit.scoreboard.Team.OptionStatus.NEVER
                            : status);
        }
    }

    // ---------------------------------------------------------------------
    //  Joining, leaving and pushing the state out
    // ---------------------------------------------------------------------

    private Overlays overlays() { return game.plugin.content().engine().overlays(); }

    private Messages messages() { return game.plugin.messages(); }

    /** The overlay for this game's mode. */
    private String hudId() { return game.settings().hud(game.mode); }

    /** The overlay a player is drawn for: waiting practicers get the FFA HUD. */
    private String hudId(GamePlayer gp) {
        return practising(gp) ? game.settings().hud(Mode.FFA) : hudId();
    }

    /** Only a practicer in the waiting phase takes the practice HUD. */
    private boolean practising(GamePlayer gp) {
        return game.phase == Game.Phase.WAITING && gp.practising;
    }

    /** Hands a joining player the shared scoreboard. */
    void join(Player p) {
        p.setScoreboard(board);
        // Dropping the cached signature makes the next draw send the full overlay.
        drawn.remove(p.getUniqueId());
        refreshTeams();
    }

    /** Clears everything this HUD put on a player when they leave. */
    void leave(Player p) {
        // Hides the recorded overlay, then the mode's overlay too, in case nothing was recorded or
        // it was a different one.
        String on = shown.remove(p.getUniqueId());
        if (on != null) overlays().hide(p, on);
        overlays().hide(p, hudId());
        // Blanks every layer of both the team and FFA layouts.
        for (String key : names()) overlays().set(p, key, null);
        drawn.remove(p.getUniqueId());
        // Removes the player's name from every team; bot entries are body UUIDs and stay.
        for (org.bukkit.scoreboard.Team st : board.getTeams()) st.removeEntry(p.getName());
        p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        p.setPlayerListName(null);
        p.setPlayerListHeaderFooter("", "");
        tab.release(p);
        Text.actionBar(p, Component.empty());
    }

    /** Forgets the cached overlay state of every player. */
    void close() {
        drawn.clear();
        shown.clear();
    }

    /** Rebuilds team membership for the current roster. */
    void refreshTeams() {
        for (org.bukkit.scoreboard.Team st : board.getTeams()) {
            // Entries are copied first so that removing them cannot disturb the iteration.
            for (String e : new HashSet<>(st.getEntries())) st.removeEntry(e);
        }
        for (GamePlayer gp : game.active()) {
            // A team takes precedence over a paint; only paint-only fighters land in c_ffa.
            org.bukkit.scoreboard.Team st = gp.team != null
                    ? board.getTeam((gp.team == Team.RED ? "a_" : "b_") + gp.team.id())
                    : gp.paint != null ? board.getTeam("c_ffa") : null;
            if (st == null) continue; // no team and no paint: no entry
            if (!gp.isBot()) {
                st.addEntry(gp.name);
                continue;
            }
            // A bot is entered by its body's UUID.
            LivingEntity figure = gp.body();
            // A bot without a body gets no entry until a later refresh finds one.
            if (figure != null) st.addEntry(figure.getUniqueId().toString());
        }
        refreshScores();
    }

    /** Colour mark + name + kills / deaths on the Tab list. */
    void refreshScores() {
        for (GamePlayer gp : game.active()) {
            Player p = gp.player();
            if (p == null) continue;
            if (gp.paint == null) {
                // Without a paint there is nothing to score, so the plain name stays.
                p.setPlayerListName(Text.legacy(Text.plain(gp.name, Text.BODY)));
                continue;
            }
            p.setPlayerListName(Text.legacy(Component.text()
                    .append(Text.plain("▍", gp.paint.color()))
                    .append(Text.plain(" " + gp.name + "  ", Text.BODY))
                    .append(Text.plain(String.valueOf(gp.stats.kills), Text.BODY)
                            .decorate(TextDecoration.BOLD))
                    .append(Text.plain(" / ", Text.DIM))
                    .append(Text.plain(String.valueOf(gp.stats.deaths), Text.MUTED))
                    .build()));
        }
        drawn.clear(); // force the overlay to redraw next time
    }

    // ---------------------------------------------------------------------
    //  Per-tick refresh
    // ---------------------------------------------------------------------

    /** Redraws overlays every two ticks and the Tab list every ten. */
    void tick() {
        // Ticks divisible by 10 run both branches.
        if (game.now % 2 == 0) {
            for (GamePlayer gp : game.active()) {
                Player p = gp.player();
                if (p == null) continue;
                // While waiting, non-practicers get the lobby action bar instead of the overlay.
                if (game.phase == Game.Phase.WAITING && !gp.practising) {
                    // The cache is dropped and the overlay hidden, so the overlay is sent in full
                    // once the player gets one again.
                    drawn.remove(p.getUniqueId());
                    String on = shown.remove(p.getUniqueId());
                    if (on != null) overlays().hide(p, on);
                    Text.actionBar(p, lobbyBar(gp));
                    continue;
                }
                drawHud(gp, p);
            }
        }
        if (game.now % 10 == 0) {
            Settings s = game.settings();
            boolean grid = s.tabScoreboard && tab.ready();
            String header = Text.legacy(header());
            if (grid) {
                // Trailing newlines are replaced by one blank line before the grid.
                header = header.replaceAll("\n+$", "") + "\n\n";
            }
            String footer = Text.legacy(messages().component("tab-footer"));
            tab.refresh();
            for (GamePlayer gp : game.active()) {
                Player p = gp.player();
                if (p != null) p.setPlayerListHeaderFooter(grid ? header + tab.grid(gp) : header, footer);
            }
            // Players are hidden only while the grid is shown.
            tab.hidePlayers(grid && s.tabHidePlayers);
        }
    }

    private Component lobbyBar(GamePlayer gp) {
        Messages m0 = messages();
        Mode mode = game.mode();
        if (!mode.teams()) {
            return m0.component("lobby-ffa", "count", String.valueOf(game.size()),
                    "mode", m0.plain("mode-" + mode.id()));
        }
        int red = 0;
        int blue = 0;
        for (GamePlayer o : game.active()) {
            // Counts chosen sides, not assigned teams; a player without a pick counts for neither.
            if (o.pick == Team.RED) red++;
            else if (o.pick == Team.BLUE) blue++;
        }
        Messages m = messages();
        return m.component("lobby-teams",
                "mode", m.plain("mode-" + mode.id()), "count", String.valueOf(game.size()),
                "red", String.valueOf(red), "blue", String.valueOf(blue),
                "pick", gp.pick == null ? m.plain("pick-none") : m.name(gp.pick).toUpperCase(),
                "pick_colour", gp.pick == null ? "#9AA0A6" : gp.pick.color().asHexString());
    }

    /** Recomposes one player's overlay and resends it only if it changed. */
    private void drawHud(GamePlayer gp, Player p) {
        String id = hudId(gp);
        String on = shown.get(p.getUniqueId());
        // For example, a practicer's FFA HUD giving way to the mode's HUD when waiting ends.
        if (on != null && !on.equals(id)) {
            // The overlay changed: hide the old one and force the new one to draw.
            overlays().hide(p, on);
            drawn.remove(p.getUniqueId());
        }
        Map<String, String> values = values(gp, p);
        // Joins the values in insertion order, which the LinkedHashMap keeps. Anything that should
        // trigger a resend must be among these values. Keys are not part of the signature, so a
        // change of overlay relies on the drawn entry removed above.
        String signature = String.join("|", values.values());
        if (signature.equals(drawn.get(p.getUniqueId()))) return;
        drawn.put(p.getUniqueId(), signature);
        // Recorded only when something is sent. On a matching signature the overlay on screen is
        // already the recorded one.
        shown.put(p.getUniqueId(), id);
        Overlays overlays = overlays();
        for (Map.Entry<String, String> e : values.entrySet()) {
            overlays.set(p, e.getKey(), e.getValue());
        }
        // Every layer value is set before the overlay is shown.
        overlays.show(p, id);
    }

    private static List<String> names() {
        // Must list every key values() can write in any mode, so leave() blanks them all. Both
        // suffix sets contain the empty suffix, so each bare pb_fN key is cleared twice. With
        // FEED_LINES = 3 this is 24 fixed keys plus 3 * 8 feed keys.
        List<String> out = new ArrayList<>(List.of("pb_red", "pb_blue", "pb_time",
                "pb_status", "pb_weapon", "pb_gun", "pb_gun_hot", "pb_hit", "pb_xhair",
                "pb_center", "pb_center2", "pb_name_r", "pb_name_b", "pb_splat_r",
                "pb_splat_b", "pb_you", "pb_leader", "pb_you_tag", "pb_lead_tag",
                "pb_name", "pb_splat_a", "pb_splat_a_c", "pb_splat_z", "pb_splat_z_c"));
        for (int k = 1; k <= FEED_LINES; k++) {
            for (String s : FEED_SUFFIXES) out.add("pb_f" + k + s);
            for (String s : FFA_FEED_SUFFIXES) out.add("pb_f" + k + s);
        }
        return out;
    }

    private Map<String, String> values(GamePlayer gp, Player p) {
        Settings s = game.settings();
        Messages m = messages();
        Map<String, String> v = new LinkedHashMap<>();
        // Waiting practicers draw the FFA board, so they share every FFA path below.
        boolean practice = practising(gp);
        // Practice counts as FFA for every layout choice below.
        boolean ffa = practice || game.mode == Mode.FFA;

        if (practice) {
            // Practice counts practice kills against the practice leader.
            GamePlayer leader = practiceLeader();
            v.put("pb_you", digits(String.valueOf(gp.practiceKills)));
            v.put("pb_leader", digits(String.valueOf(leader == null ? 0 : leader.practiceKills)));
            v.put("pb_you_tag", m.plain("hud-ffa-you"));
            // Blank without any practicer; the leading message when the player is the leader.
            v.put("pb_lead_tag", leader == null ? ""
                    : leader == gp ? m.plain("hud-ffa-leading") : leader.name);
        } else if (ffa) {
            // Your kills, and whoever leads - naming yourself when it is you.
            List<GamePlayer> standings = game.standings();
            // The first standings entry is taken as the leader.
            GamePlayer leader = standings.isEmpty() ? null : standings.get(0);
            v.put("pb_you", digits(String.valueOf(gp.stats.kills)));
            v.put("pb_leader", digits(String.valueOf(leader == null ? 0 : leader.stats.kills)));
            v.put("pb_you_tag", m.plain("hud-ffa-you"));
            v.put("pb_lead_tag", leader == null ? ""
                    : leader == gp ? m.plain("hud-ffa-leading") : leader.name);
        } else {
            v.put("pb_red", score(Team.RED));
            v.put("pb_blue", score(Team.BLUE));
        }
        v.put("pb_time", digits(game.clockText()));

        // The status line; `armed` means live and alive.
        boolean live = practice || game.phase == Game.Phase.LIVE;
        boolean armed = live && gp.alive;
        String status = "";
        // The first matching case wins: freeze, then protection, then practice, then the
        // mode-specific lines.
        if (game.phase == Game.Phase.FREEZE) {
            status = m.plain("hud-get-ready");
        } else if (armed && game.isProtected(gp)) {
            status = m.plain("hud-protected");
        } else if (practice) {
            status = m.plain("hud-practice");
        } else if (armed && game.mode == Mode.CTF) {
            // CTF shows the carrying notice while you hold a flag, the capture target otherwise.
            status = game.flags.carrying(gp) ? m.plain("hud-ctf-carrying")
                    : m.plain("hud-ctf-first-to",
                    "captures", String.valueOf(s.captures));
        } else if (live && ffa) {
            status = m.plain(s.killLimit > 0 ? "hud-ffa-place-limit" : "hud-ffa-place",
                    "place", place(m, game.placeOf(gp)),
                    "players", String.valueOf(game.standings().size()),
                    "kills", String.valueOf(s.killLimit));
        } else if (armed && s.killLimit > 0) {
            status = m.plain("hud-first-to", "kills", String.valueOf(s.killLimit));
        }
        v.put("pb_status", status);

        boolean reloading = armed && gp.reloading > 0;
        v.put("pb_weapon", armed ? weapon(gp, s, reloading) : "");
        v.put("pb_gun", armed && !reloading
                ? m.plain("hud-marker", "skin",
                gp.paint == null ? "" : m.name(game.skinOf(gp)).toUpperCase()) : "");
        v.put("pb_gun_hot", reloading ? m.plain("hud-reloading") : "");
        // Frame 0 while aiming or unarmed; otherwise 1 to 3 from the spread.
        int ticks = armed && !gp.aiming ? spreadTicks(game.combat.spreadDegrees(gp, p)) : 0;
        v.put("pb_xhair", armed ? icon("xhair_" + ticks) : "");
        v.put("pb_hit", armed && game.now < gp.hitUntil ? icon("hitmarker") : "");

        middle(v, gp, s, ffa);

        // Recent kills fill the feed from the top; unused lines are blanked.
        int k = 1;
        for (Game.Kill kill : game.feed) {
            // Stops at the first stale entry, so entries after it are not drawn whatever their
            // age. At most FEED_LINES kills are shown.
            if (k > FEED_LINES || game.now - kill.at() > s.feedTicks) break;
            // Matched by name, not by UUID.
            boolean mine = gp.name.equals(kill.killer()) || gp.name.equals(kill.victim());
            feedLine(v, k++, kill, mine, ffa);
        }
        for (; k <= FEED_LINES; k++) {
            // Only the current layout's suffixes are blanked; the other layout's feed layers are
            // not written here.
            for (String suffix : ffa ? FFA_FEED_SUFFIXES : FEED_SUFFIXES) {
                v.put("pb_f" + k + suffix, "");
            }
        }
        return v;
    }

    /** The practicer with the most practice kills. */
    private GamePlayer practiceLeader() {
        GamePlayer best = null;
        for (GamePlayer o : game.active()) {
            // Strictly greater, so on a tie the first practicer in active() order stays the
            // leader. Non-practicers never lead.
            if (o.practising && (best == null || o.practiceKills > best.practiceKills)) best = o;
        }
        return best;
    }

    /** One team's score; in CTF it is prefixed by that team's flag-state icon. */
    private String score(Team t) {
        String n = digits(String.valueOf(game.score(t)));
        if (game.mode != Mode.CTF) return n;
        String state = switch (game.flags.state(t)) {
            case TAKEN -> "taken";
            case DROPPED -> "dropped";
            // Any state other than taken or dropped shows the home icon.
            default -> "home";
        };
        return icon("flag_" + t.id() + "_" + state) + overlays().space(2) + n;
    }

    /** The text for a place: its own message for the first three, a generic one beyond. */
    private static String place(Messages m, int n) {
        // Zero, negative values and anything above three use the generic message.
        return (n >= 1 && n <= 3) ? m.plain("hud-place-" + n)
                : m.plain("hud-place-n", "place", String.valueOf(n));
    }

    /** Fills the centre lines, the name line and the death splat for the current phase. */
    private void middle(Map<String, String> v, GamePlayer gp, Settings s, boolean ffa) {
        Messages m = messages();
        String center = "";
        String center2 = "";
        String name = "";          // the killer's or victim's name
        Paint namePaint = null;
        String splat = "";         // the death splat, in the killer's colour
        Paint splatPaint = null;

        switch (game.phase) {
            case WAITING -> {
                // Only practicers get a centre display while waiting; there is no respawn ring.
                if (!gp.practising) break;
                long out = game.now - gp.splattedAt;
                // Both the splat and this banner end after killBannerTicks. This banner is checked
                // first, so it outranks the player's own kill banner below.
                if (gp.splattedBy != null && out < s.killBannerTicks) {
                    final int k = SPLAT_STEP;
                    final int hold = SPLAT_HOLD;
                    // The splat holds frame 0 for SPLAT_HOLD ticks, then advances one frame every
                    // SPLAT_STEP ticks. At 10 ticks out it is frame 1, at 14 frame 2 and at 22
                    // frame 4. From 26 the frame reaches SPLAT_FADE_FRAMES and the splat is no
                    // longer drawn.
                    int fade = out < hold ? 0 : (int) (1 + (out - hold) / k);
                    if (fade < SPLAT_FADE_FRAMES && gp.splattedByPaint != null) {
                        splat = icon("hud_splat_" + gp.splat + "_" + fade);
                        splatPaint = gp.splattedByPaint;
                    }
                    center2 = lettering("grey", 1, m.plain("hud-splatted-by"));
                    name = gp.splattedBy;
                    namePaint = gp.splattedByPaint;
                    // Leaves the whole switch, skipping the last-kill banner.
                    break;
                }
                if (gp.lastKill != null && game.now - gp.lastKillAt < s.killBannerTicks) {
                    center2 = lettering("gold", 1, m.plain("hud-splatted"));
                    name = gp.lastKill;
                    namePaint = gp.lastKillPaint;
                }
            }
            case FREEZE -> {
                // The countdown over the start ring, with the player's team below.
                int into = (s.freezeSeconds * 20 - game.timer) % 20;
                // Rounds the remaining ticks up to whole seconds, never below 1. Timer 21 shows 2;
                // timers 20 and 1 both show 1.
                int seconds = Math.max(1, (game.timer + 19) / 20);
                String ring = icon("ring_start_" + Math.min(9, into / 2));
                // The digit is one size larger for the first two ticks of each second.
                center = over(ring, lettering("white", into < 2 ? 4 : 3, String.valueOf(seconds)));
                if (ffa) {
                    center2 = lettering("gold", 1, m.plain("hud-ffa-banner"));
                } else {
                if (gp.team != null) {
                    center2 = lettering("grey", 1, m.plain("hud-your-team"))
                            + overlays().space(6)
                            + lettering(gp.team == Team.RED ? "red" : "blue", 2,
                            m.plain(gp.team == Team.RED ? "hud-team-red" : "hud-team-blue"));
                }
                }
            }
            case LIVE -> {
                // GO!, shrinking over the first ticks.
                long sinceGo = game.now - game.liveAt;
                if (sinceGo < 24) {
                    // The word starts at scale 6, drops to 5 at tick 2 and to 4 at tick 4, and
                    // disappears at tick 24.
                    String go = lettering("green", sinceGo < 2 ? 6 : (sinceGo < 4 ? 5 : 4),
                            m.plain("hud-go"));
                    center = go;
                }
                if (!gp.alive) {
                    final int k = SPLAT_STEP;
                    final int hold = SPLAT_HOLD;
                    long out = game.now - gp.splattedAt;
                    // Same fade as the practice splat, so a dead player's splat is gone after 26
                    // ticks even while the respawn ring keeps counting.
                    int fade = out < hold ? 0 : (int) (1 + (out - hold) / k);
                    if (fade < SPLAT_FADE_FRAMES && gp.splattedByPaint != null) {
                        splat = icon("hud_splat_" + gp.splat + "_" + fade);
                        splatPaint = gp.splattedByPaint;
                    }
                    // A respawnAt above zero marks a scheduled respawn; without one, no ring or
                    // countdown is drawn.
                    if (gp.respawnAt > 0) {
                        long left = Math.max(0, gp.respawnAt - game.now);
                        // At least 1, so a zero respawn time cannot divide by zero.
                        int total = Math.max(1, s.respawnTicks);
                        // The ring fills in proportion to the elapsed part of respawnTicks: 60
                        // total with 30 left gives 30 * 30 / 60 = 15. It is capped at the full
                        // frame 29. The max(0) on the next line covers a wait longer than
                        // respawnTicks.
                        int frame = (int) Math.min(RESPAWN_RING_FRAMES - 1L,
                                (total - left) * RESPAWN_RING_FRAMES / total);
                        String ring = icon("ring_respawn_" + Math.max(0, frame));
                        center = over(ring, lettering("white", 2,
                                String.valueOf(Math.max(1, (left + 19) / 20))));
                    }
                    if (gp.splattedBy != null) {
                        center2 = lettering("grey", 1, m.plain("hud-splatted-by"));
                        name = gp.splattedBy;
                        namePaint = gp.splattedByPaint;
                    }
                } else if (gp.lastKill != null && game.now - gp.lastKillAt < s.killBannerTicks) {
                    center2 = lettering("gold", 1, m.plain("hud-splatted"));
                    name = gp.lastKill;
                    namePaint = gp.lastKillPaint;
                }
                // A fresh flag event takes an empty caption for 50 ticks.
                Flags.Event e = game.flags.last;
                // Only fills a caption nothing else claimed, so the splat and kill banners win
                // over flag news.
                if (e != null && game.now - e.at() < 50 && center2.isEmpty()) {
                    boolean ours = gp.team == e.flag();
                    // Captured and taken read grey to the flag's own team and gold to everyone
                    // else; every other flag event is the other way round. A player without a team
                    // never counts as the flag's team.
                    String sheet = (e.key().equals("hud-flag-captured")
                            || e.key().equals("hud-flag-taken"))
                            ? (ours ? "grey" : "gold") : (ours ? "gold" : "grey");
                    center2 = lettering(sheet, 1, m.plain(e.key(),
                            "team", m.name(e.flag()).toUpperCase()));
                }
                long warned = game.now - game.warnedAt;
                // A warnedAt below zero means no warning yet. Ten seconds or fewer show a large
                // red number for 20 ticks, but only if GO or the respawn ring left the centre
                // free. Longer warnings become a 50-tick caption if the caption is free.
                if (game.warnedAt >= 0 && game.warnedSeconds <= 10 && warned < 20 && center.isEmpty()) {
                    center = lettering("red", warned < 2 ? 4 : 3, String.valueOf(game.warnedSeconds));
                } else if (game.warnedAt >= 0 && game.warnedSeconds > 10 && warned < 50 && center2.isEmpty()) {
                    // Over ten seconds left: the remaining time as a caption.
                    center2 = lettering("gold", 1, timeLeft(m, game.warnedSeconds));
                }
            }
            case ENDED -> {
                // The result band, then the final scores (or your kills in FFA).
                long since = game.now - game.endedAt;
                Boolean won = game.won(gp);
                String look = won == null ? "draw" : (won ? "victory" : "defeat");
                String sheet = won == null ? "grey" : (won ? "gold" : "red");
                String word = m.plain("hud-" + look);
                // An FFA winner keeps the victory band; only a loss is redrawn.
                if (ffa && won == Boolean.FALSE) {
                    // In FFA a loss shows the placing on the neutral band.
                    look = "draw";
                    sheet = "grey";
                    word = place(m, game.placeOf(gp));
                }
                // The two band halves overlap by one column.
                String band = icon("band_" + look + "_0") + overlays().space(-1)
                        + icon("band_" + look + "_1");
                // The result word settles from scale 5 to 4 after two ticks, and to 3 after four.
                center = over(band, lettering(sheet, since < 2 ? 5 : (since < 4 ? 4 : 3), word));
                Overlays o = overlays();
                if (ffa) {
                    center2 = lettering("grey", 2, m.plain("hud-ffa-kills", "kills",
                            String.valueOf(gp.stats.kills)));
                } else {
                center2 = lettering("red", 2, String.valueOf(game.score(Team.RED)))
                        + o.space(8) + lettering("grey", 2, "-") + o.space(8)
                        + lettering("blue", 2, String.valueOf(game.score(Team.BLUE)));
                }
            }
            default -> { }
        }
        v.put("pb_center", center);
        v.put("pb_center2", center2);

        if (ffa) {
            // FFA uses one neutral name line and two splat lanes split by colour.
            v.put("pb_name", name);
            // Paints in FFA_SPLAT_A go to the first lane and all others to the second. Each lane
            // also carries the paint id in its _c layer, and both stay blank without a splat
            // paint.
            boolean first = splatPaint != null && FFA_SPLAT_A.contains(splatPaint);
            v.put("pb_splat_a", first ? splat : "");
            v.put("pb_splat_a_c", first ? splatPaint.id() : "");
            boolean second = splatPaint != null && !first;
            v.put("pb_splat_z", second ? splat : "");
            v.put("pb_splat_z_c", second ? splatPaint.id() : "");
        } else {
            // Team modes have a red and a blue layer for the name and the splat.
            v.put("pb_name_r", namePaint == Paint.RED ? name : "");
            v.put("pb_name_b", namePaint == Paint.BLUE ? name : "");
            v.put("pb_splat_r", splatPaint == Paint.RED ? splat : "");
            v.put("pb_splat_b", splatPaint == Paint.BLUE ? splat : "");
        }
    }

    /**
     * The countdown caption: minutes on round minutes (one minute gets its own message),
     * seconds otherwise.
     */
    private static String timeLeft(Messages m, int seconds) {
        // 90 uses the seconds message with 90, 120 uses the minutes message with 2, and exactly 60
        // has its own message.
        if (seconds % 60 != 0) {
            return m.plain("hud-seconds-left", "seconds", String.valueOf(seconds));
        }
        return seconds == 60 ? m.plain("hud-minute-left")
                : m.plain("hud-minutes-left", "minutes", String.valueOf(seconds / 60));
    }

    // ---------------------------------------------------------------------
    //  Ammo
    // ---------------------------------------------------------------------

    /**
     * The bottom-left weapon strip, composed as one glyph string: the grenade recharge card,
     * the ammo panel, and the ammo count over the hopper size, right aligned in the panel.
     */
    private String weapon(GamePlayer gp, Settings s, boolean reloading) {
        Overlays o = overlays();
        String back = o.space(-1);
        StringBuilder out = new StringBuilder();
        // At least 1, so the frame division never divides by zero.
        int period = Math.max(1, s.grenadeCooldownTicks);
        long dry = Math.max(0, gp.grenadeReadyAt - game.now);
        // The ready frame (18) appears only once the cooldown is over, and while waiting the frame
        // is capped at 17. With a 100-tick period and 50 ticks left, the frame is 50 * 18 / 100 =
        // 9. A wait longer than the period goes negative, which the max(0) below clamps.
        int frame = dry <= 0 ? CARD_FRAMES - 1
                : (int) Math.min(CARD_FRAMES - 2L, (period - dry) * (CARD_FRAMES - 1L) / period);
        out.append(icon("w_card_" + Math.max(0, frame))).append(back)
                .append(o.space(CARD_GAP));
        int max = Math.max(1, s.hopper);
        // During a reload the count is 0 when gp.reloading equals reloadTicks and the full hopper
        // when it reaches 0. With hopper 20, reloadTicks 40 and reloading 10, it is round(20 *
        // 0.75) = 15.
        int shown = reloading ? Math.round(max * (1f - (float) gp.reloading / s.reloadTicks))
                : gp.ammo;
        // Clamped to 0..max, so the bar level below stays within 0..BAR_W.
        shown = Math.max(0, Math.min(max, shown));
        // Float division, then rounding: 5 of 20 gives 15.5, which rounds to 16.
        int level = Math.round((float) (BAR_W * shown) / max);
        // With a hopper of 20 the panel turns low at 5 rounds or fewer. A reload never shows the
        // low panel.
        boolean low = !reloading && shown <= max * LOW_AMMO;
        out.append(icon((low ? "w_panel_low_" : "w_panel_") + level)).append(back);
        // Right-align the count and the hopper size inside the panel.
        String count = glyphs("w_digit_", String.valueOf(shown));
        String cap = icon("w_small_slash") + glyphs("w_small_", String.valueOf(max));
        int countW = o.width(count) - 1;
        int capW = o.width(cap) - 1;
        // With capW = 15 and countW = 10, capX = 74 - 6 - 15 = 53 and countX = 53 - 3 - 10 = 40.
        // The count starts 34 columns left of the panel's right edge.
        int capX = PANEL_W - 6 - capW;
        int countX = capX - 3 - countW;
        // The moves here sum to zero: (countX - PANEL_W) + (countW + 1) + 2 + (capW + 1) + 5 is 0
        // once countX is expanded. The strip's cursor therefore ends where the panel left it, so
        // keep that balance when changing any gap.
        out.append(o.space(countX - PANEL_W)).append(count).append(o.space(2))
                .append(cap).append(o.space(5));
        return out.toString();
    }

    // ---------------------------------------------------------------------
    //  Kill feed
    // ---------------------------------------------------------------------

    /**
     * Writes one feed line: a panel sized to the names, with end caps in the killer's and
     * victim's colours, the weapon icon, and the two names on their own layers.
     */
    private void feedLine(Map<String, String> v, int line, Game.Kill kill,
                          boolean highlight, boolean ffa) {
        Overlays o = overlays();
        // Any weapon other than the marker shows the grenade icon.
        String weapon = icon(kill.weapon() == Weapon.MARKER ? "feed_marker" : "grenade_icon");
        // The ink ends one pixel short of each advance.
        int killerWidth = o.width(kill.killer()) - 1;
        int victimWidth = o.width(kill.victim()) - 1;
        int iconWidth = Math.max(0, o.width(weapon) - 1);
        // The killer starts at column 6, the icon 5 columns after the killer's ink, the victim 5
        // after the icon, and the panel ends 6 columns after the victim.
        int killerX = 6;
        int iconX = killerX + killerWidth + 5;    // five columns of air around the icon
        int victimX = iconX + iconWidth + 5;
        int total = victimX + victimWidth + 6;

        String back = o.space(-1);
        StringBuilder panel = new StringBuilder();
        panel.append(icon("feed_l_" + kill.killerPaint().id())).append(back);
        // Fill the middle with power-of-two pieces, largest first.
        int left = total - 6;
        // Fills total - 6 columns by binary decomposition: 83 becomes 64 + 16 + 2 + 1. A
        // one-column step back follows each piece so the pieces butt together.
        for (int piece = 64; piece >= 1; piece >>= 1) {
            while (left >= piece) {
                panel.append(icon((highlight ? "feed_h" : "feed_m") + piece)).append(back);
                left -= piece;
            }
        }
        panel.append(icon("feed_r_" + kill.victimPaint().id())).append(back);
        // Step back to the icon's column.
        panel.append(o.space(-(total - iconX))).append(weapon);
        String p = "pb_f" + line;
        v.put(p, panel.toString());

        // Names go on their own layers, each offset from its layer's start.
        String killer = o.space(killerX) + kill.killer();
        String victim = o.space(victimX) + kill.victim();
        if (ffa) {
            v.put(p + "_k", killer);
            v.put(p + "_v", victim);
            return;
        }
        v.put(p + "_kr", kill.killerPaint() == Paint.RED ? killer : "");
        v.put(p + "_kb", kill.killerPaint() == Paint.BLUE ? killer : "");
        v.put(p + "_vr", kill.victimPaint() == Paint.RED ? victim : "");
        v.put(p + "_vb", kill.victimPaint() == Paint.BLUE ? victim : "");
    }

    // ---------------------------------------------------------------------
    //  Glyph composition
    // ---------------------------------------------------------------------

    /** The crosshair frame for the current spread. */
    private static int spreadTicks(double degrees) {
        // Below 1 degree gives frame 1, below 2.4 gives frame 2, and anything wider gives frame 3.
        // Frame 0 is left for aiming.
        return degrees < 1.0 ? 1 : degrees < 2.4 ? 2 : 3;
    }

    /** Stacks {@code top} over {@code base}, both horizontally centred. */
    private String over(String base, String top) {
        Overlays o = overlays();
        int bw = o.width(base);
        int tw = o.width(top);
        if (tw <= bw) {
            // To centre the top string, keep half the blank left and the rest right.
            int back = bw - (bw - tw) / 2;
            return base + o.space(-back) + top + o.space(back - tw);
        }
        // A wider top pushes the base right by half the difference, and the result advances by tw.
        int lead = (tw - bw) / 2;
        return o.space(lead) + base + o.space(-(lead + bw)) + top;
    }

    /**
     * Renders text with the bitmap alphabet.
     *
     * @param sheet {@code grey}, {@code white}, {@code red}, {@code blue}, {@code green} or {@code gold}
     * @param scale {@code 1} for small lettering, larger for banners
     */
    String lettering(String sheet, int scale, String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toUpperCase().toCharArray()) {
            if (c == ' ') {
                // Five columns per scale step.
                out.append(overlays().space(5 * scale));
            } else if (c == '\'') {
                // The apostrophe is drawn with negative space on both sides.
                out.append(overlays().space(-2 * scale))
                        .append(icon("t_" + sheet + scale + "_apos"))
                        .append(overlays().space(-2 * scale));
            } else {
                // Glyph ids are the lower-case character, except for ! and -, which have named
                // glyphs.
                String id = c == '!' ? "bang" : (c == '-' ? "dash" : String.valueOf(Character.toLowerCase(c)));
                out.append(icon("t_" + sheet + scale + "_" + id));
            }
        }
        return out.toString();
    }

    /** Digits and colons as icon glyphs; other characters pass through. */
    private String digits(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= '0' && c <= '9') out.append(icon("digit_" + c));
            else if (c == ':') out.append(icon("digit_colon"));
            else out.append(c);
        }
        return out.toString();
    }

    private String glyphs(String prefix, String text) {
        StringBuilder out = new StringBuilder();
        // Every character, digit or not, is looked up under the prefix.
        for (char c : text.toCharArray()) out.append(icon(prefix + c));
        return out.toString();
    }

    private String icon(String path) { return game.content.icon(path, ""); }

    // ---------------------------------------------------------------------
    //  The Tab header
    // ---------------------------------------------------------------------

    /**
     * The Tab header: logo, map, mode and clock, plus the team scores in team modes or the
     * leader and their kills in FFA.
     */
    private Component header() {
        Messages m = messages();
        if (game.mode() == Mode.FFA) {
            List<GamePlayer> top = game.standings();
            GamePlayer leader = top.isEmpty() ? null : top.get(0);
            return m.component("tab-header-ffa",
                    "logo", tab.logo(),
                    "map", game.arena().name().toUpperCase(),
                    "mode", m.plain("mode-ffa"),
                    "leader", leader == null ? "-" : leader.name,
                    "leader_kills", String.valueOf(leader == null ? 0 : leader.stats.kills),
                    "time", game.clockText());
        }
        return m.component("tab-header",
                "logo", tab.logo(),
                "map", game.arena().name().toUpperCase(),
                "mode", m.plain("mode-" + game.mode().id()),
                "red", String.valueOf(game.score(Team.RED)),
                "blue", String.valueOf(game.score(Team.BLUE)),
                "time", game.clockText());
    }
}
