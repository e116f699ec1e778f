package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.PaintballPlugin;
import ai.resourcepack.addons.paintball.arena.Arena;
import ai.resourcepack.addons.paintball.config.Messages;
import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.content.Content;
import ai.resourcepack.addons.paintball.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.paintball.paint.PaintLayer;
import ai.resourcepack.addons.paintball.stats.StatsStore;
import ai.resourcepack.addons.paintball.team.Paint;
import ai.resourcepack.addons.paintball.team.Skin;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.addons.paintball.text.Text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * One match on one arena. Owns the lifecycle (waiting / freeze / live / ended),
 * the teams, the scores, and every system playing out at that moment.
 */
public final class Game {

    public enum Phase { WAITING, FREEZE, LIVE, ENDED }

    final PaintballPlugin plugin;
    final Arena arena;
    final Content content;
    final Fx fx;
    final Map<UUID, GamePlayer> players = new LinkedHashMap<>();

    final PaintLayer paint;
    final Combat combat;
    final Hud hud;
    final KillCam killCam = new KillCam(this);
    final Nametags nametags = new Nametags(this);
    final Mines mines = new Mines(this);
    final Flags flags = new Flags(this);
    final Bots bots = new Bots(this);
    private final GameManager manager;

    Phase phase = Phase.WAITING;
    Mode mode = Mode.TEAMS;
    /**
     * While waiting, the mode chosen for the next match. null means
     * "not chosen yet": fall back to the arena's saved default.
     * Cleared when a match starts; {@link #mode()} is then the truth.
     */
    private Mode nextMode;
    int timer;          // ticks until freeze ends / lobby returns
    int clock;          // ticks left in the match
    long now;
    long liveAt;        // tick GO!
    long endedAt;
    long warnedAt = -1;       // tick of the last time-warning burst
    int warnedSeconds;        // which warning it was
    final EnumMap<Team, Integer> kills = new EnumMap<>(Team.class);
    final EnumMap<Team, Integer> captures = new EnumMap<>(Team.class);
    final Deque<Kill> feed = new ArrayDeque<>();

    Team winner;                      // red, blue, or null for a TeamDeathmatch draw / un-won FFA
    GamePlayer champion;              // FFA only: the undisputed top paintballer, if there is one
    boolean played;

    /** One line in the kill feed. */
    record Kill(String killer, Paint killerPaint, String victim, Paint victimPaint, Weapon weapon, long at) {}

    Game(PaintballPlugin plugin, GameManager manager, Arena arena) {
        this.plugin = plugin;
        this.manager = manager;
        this.arena = arena;
this.content = plugin.content();
        fx = new Fx(content);
        paint = new PaintLayer(content, plugin.settings(arena).maxDecals);
        combat = new Combat(this, content, fx);
        hud = new Hud(this);
        // The keys are static and shared by every game. They are created by the first game built
        // and reused by all later ones.
        if (FREEZE_KEY == null) FREEZE_KEY = new NamespacedKey(plugin, "freeze");
        if (AIM_KEY == null) AIM_KEY = new NamespacedKey(plugin, "aim");
        for (Team t : Team.values()) { kills.put(t, 0); captures.put(t, 0); }
    }

    Settings settings() { return plugin.settings(arena, mode()); }

    /** Mode of the current or most recent match; while waiting, the mode of the next one. */
    public Mode mode() {
        return phase == Phase.WAITING ? lobbyMode() : mode;
    }

    /** Mode of the next match: the pending choice, or else the arena's saved default. */
    private Mode lobbyMode() {
        return nextMode != null ? nextMode : plugin.modeOf(arena);
    }

    boolean allies(GamePlayer a, GamePlayer b) {
        // A player always counts as their own ally, so enemies() never lets anyone hit themselves.
        if (a == b) return true;
        // Outside team modes nobody but yourself is an ally.
        return mode.teams() && a.team != null && a.team == b.team;
    }

    /**
     * Can these two shoot each other right now? In a lobby that means two
     * players both flipped into training mode; in a match, anyone not on your side.
     */
    boolean enemies(GamePlayer shooter, GamePlayer victim) {
        // In the lobby both sides must be practising. A non-practising player can neither shoot
        // nor be hit.
        if (phase == Phase.WAITING) return shooter != victim && shooter.practising && victim.practising;
        return shooter.paint != null && victim.paint != null && !allies(shooter, victim);
    }

    /**
     * The skin a player wears: team skin by default, the FFA palette in
     * free-for-all or when a marker colour is set. In lobby practice, a player
     * with a side pick and no chosen colour wears that side's skin; everyone
     * else wears the skin of their practice paint.
     */
    Skin skinOf(GamePlayer gp) {
        Settings s = settings();
        if (phase == Phase.WAITING && gp.practising) {
            if (chosenColour(gp) == null && gp.pick != null) {
                // The side's skin is used only when no colour is chosen. A chosen colour wins.
                return gp.pick == Team.BLUE ? s.blueSkin : s.redSkin;
            }
            return s.ffaMarkers.get(gp.paint);
        }
        if (mode == Mode.FFA && gp.paint != null) return s.ffaMarkers.get(gp.paint);
        if (gp.markerColour != null) return s.ffaMarkers.get(gp.markerColour);
        return gp.team == Team.BLUE ? s.blueSkin : s.redSkin;
    }

    /** The colour a player chose, if the server allows choosing and the colour is still on offer. */
    private Paint chosenColour(GamePlayer gp) {
        Settings s = settings();
        return s.colourPick && gp.colourPick != null && s.ffaColours.contains(gp.colourPick)
                ? gp.colourPick : null;
    }

    public int score(Team t) {
        return mode == Mode.CTF ? captures.get(t) : kills.get(t);
    }

    /** FFA ranking: kills first, then fewer deaths. */
    public List<GamePlayer> standings() {
        List<GamePlayer> out = new ArrayList<>();
        // Only players dealt a paint are ranked. Players who never got one are left out.
        for (GamePlayer gp : players.values()) if (gp.paint != null) out.add(gp);
        out.sort(Comparator.<GamePlayer>comparingInt(gp -> gp.stats.kills).reversed()
                .thenComparingInt(gp -> gp.stats.deaths));
        return out;
    }

    public int placeOf(GamePlayer gp) {
        int place = 1;
        for (GamePlayer o : players.values()) {
            // Only strictly higher kill counts push a player down, so ties share a place and
            // deaths are ignored. Kills 5, 3, 3 give places 1, 2, 2.
            if (o.paint != null && o.stats.kills > gp.stats.kills) place++;
        }
        return place;
    }

    public GamePlayer champion() { return champion; }

    Messages messages() { return plugin.messages(); }

    public Arena arena() { return arena; }
    public Phase phase() { return phase; }

    public List<GamePlayer> active() {
        List<GamePlayer> out = new ArrayList<>();
        for (GamePlayer gp : players.values()) if (!gp.left) out.add(gp);
        return out;
    }

    public int size() {
        int n = 0;
        // Only humans count. A lobby holding nothing but bots has size 0.
        for (GamePlayer gp : active()) if (!gp.isBot()) n++;
        return n;
    }

    GamePlayer of(Entity e) {
        if (e instanceof Player p) {
            GamePlayer gp = players.get(p.getUniqueId());
            // A Player entity never resolves to a bot entry. Bots are found only through their
            // figure entity.
            return gp == null || gp.isBot() ? null : gp;
        }
        return Bots.isFigure(e) ? bots.of(e) : null;
    }

    public GamePlayer get(UUID id) { return players.get(id); }

    public List<GamePlayer> roster(Team t) {
        List<GamePlayer> out = new ArrayList<>();
        for (GamePlayer gp : players.values()) if (gp.team == t) out.add(gp);
        out.sort(Comparator.comparingLong(GamePlayer::rank).reversed());
        return out;
    }

    public int kills(Team t) { return kills.get(t); }
    /**
     * FREEZE counts as live, so joins, leaves and starts treat the countdown as part of the match.
     */
    public boolean live() { return phase == Phase.FREEZE || phase == Phase.LIVE; }
    public Team winner() { return winner; }
    public boolean played() { return played; }

    /* ============================== joining ============================== */

    void join(Player p) {
        GamePlayer gp = new GamePlayer(p.getUniqueId(), p.getName());
        players.put(p.getUniqueId(), gp);
        plugin.snapshots().take(p);
        PlayerSnapshot.reset(p);
        hud.join(p);

        if (live()) {
            gp.minesLeft = settings().minesPerMatch;
            if (mode.teams()) {
                // Mid-match joiners go to the smaller team and never honour a side pick.
                gp.team = smallerTeam();
                gp.paint = gp.team.paint();
                gp.markerColour = chosenColour(gp);
                hud.refreshTeams();
                spawn(gp, p, true);
                if (phase == Phase.FREEZE) freeze(p);
                broadcast(messages().component("joined-team", "player", p.getName(),
                        "colour", gp.team.color().asHexString(), "team", messages().name(gp.team)));
                bots.fill();
            } else {
                Paint chosen = chosenColour(gp);
                // Without a valid chosen colour, a late FFA joiner takes the least-worn colour.
                gp.paint = chosen != null ? chosen : freestPaint();
                hud.refreshTeams();
                spawn(gp, p, true);
                if (phase == Phase.FREEZE) freeze(p);
                broadcast(messages().component("joined-ffa", "player", p.getName(),
                        "colour", gp.paint.color().asHexString()));
                bots.fill();
            }
        } else {
            toLobby(p, gp);
            broadcast(messages().component("joined-lobby", "player", p.getName(), "count", String.valueOf(size())));
            Text.send(p, messages().component(p.hasPermission("paintball.start") ? "start-hint-op" : "start-hint"));
            if (settings().practice && p.hasPermission("paintball.practice"))
                Text.send(p, messages().component("practice-hint"));
        }
    }

    void leave(Player p) {
        GamePlayer gp = players.get(p.getUniqueId());
        if (gp == null) return;
        // Mid-match a leaver stays on the roster, marked as left, so their
        // stats still count when the match is recorded.
        if (live()) gp.left = true; else players.remove(p.getUniqueId());

        flags.drop(gp);
        aim(gp, p, false);
        unfreeze(p);
        hud.leave(p);
        killCam.stop(gp, p);
        if (p.getGameMode() == GameMode.SPECTATOR) p.setSpectatorTarget(null);
        plugin.snapshots().restore(p);
        broadcast(messages().component("left", "player", p.getName()));

        // No humans left closes the whole game, bots included.
        if (size() == 0) { close(); return; }
        // Bots are only topped up while a match is running.
        if (live()) bots.fill();
        hud.refreshTeams();
    }

    private Team smallerTeam() {
        int red = 0, blue = 0;
        for (GamePlayer gp : active()) {
            if (gp.team == Team.RED) red++;
            else if (gp.team == Team.BLUE) blue++;
        }
        // Equal team sizes send the player to red.
        return red <= blue ? Team.RED : Team.BLUE;
    }

    private void toLobby(Player p, GamePlayer gp) {
        unfreeze(p);
        if (p.getGameMode() == GameMode.SPECTATOR) p.setSpectatorTarget(null);
        p.setGameMode(GameMode.ADVENTURE);
        Nametags.teleport(p, arena.waiting());
        PlayerSnapshot.reset(p);
        lobbyHotbar(p, gp);
    }

    /** The lobby hotbar, showing the player's current side pick and chosen
     *  colour, plus the colour and practice items where allowed. */
    private void lobbyHotbar(Player p, GamePlayer gp) {
        Settings s = settings();
        Paint colour = gp.colourPick != null && s.ffaColours.contains(gp.colourPick)
                ? gp.colourPick : null;
        Loadout.lobby(content, messages(), p, gp.pick, lobbyMode().teams(),
                s.colourPick && p.hasPermission("paintball.colour"), colour,
                colour == null ? Skin.EMBER : s.ffaMarkers.get(colour),
                s.practice && p.hasPermission("paintball.practice"));
    }

    /**
     * A player picks the colour they want from the FFA palette (or returns to
     * random), either directly or by cycling through the palette. During a
     * match the choice applies from the next one.
     */
    public void colour(Player p, Paint colour, boolean cycle) {
        GamePlayer gp = players.get(p.getUniqueId());
        if (gp == null) return;
        Settings s = settings();
        if (!s.colourPick) { Text.send(p, messages().component("colour-off")); return; }
        if (cycle) {
            List<Paint> order = s.ffaColours;
            int at = gp.colourPick == null ? -1 : order.indexOf(gp.colourPick);
            // Cycling steps through the palette, then to random after the last colour. With [A, B,
            // C], C goes to random and random goes to A.
            colour = at + 1 < order.size() ? order.get(at + 1) : null;
        }
        // A colour no longer on offer turns into random.
        if (colour != null && !s.ffaColours.contains(colour)) colour = null;
        gp.colourPick = colour;
        if (!cycle) {
            if (colour == null) Text.send(p, messages().component("colour-random"));
            else Text.send(p, messages().component(live() ? "colour-picked-next" : "colour-picked",
                    "colour", colour.color().asHexString(), "name", messages().name(colour)));
        }
        // Practising players keep their own colour for the training session.
        if (!live() && !gp.practising && p.getGameMode() != GameMode.SPECTATOR) {
            // Rebuilding the hotbar would move the selection, so the held slot is put back
            // afterwards.
            int held = p.getInventory().getHeldItemSlot();
            lobbyHotbar(p, gp);
            p.getInventory().setHeldItemSlot(held);
        }
    }

    /** The FFA colour worn by the fewest active participants. */
    Paint freestPaint() {
        return freestPaint(o -> true);
    }

    /** As {@link #freestPaint()}, but only counting the participants this predicate keeps. */
    private Paint freestPaint(Predicate<GamePlayer> among) {
        List<Paint> colours = settings().ffaColours;
        // The palette must hold at least one colour. Ties go to the colour listed first.
        Paint best = colours.get(0);
        int fewest = Integer.MAX_VALUE;
        for (Paint c : colours) {
            int n = 0;
            for (GamePlayer o : active()) if (o.paint == c && among.test(o)) n++;
            if (n < fewest) { fewest = n; best = c; }
        }
        return best;
    }

    /**
     * A player names the side they want, or clears it to be placed on
     * whichever side is smaller. With toggle, naming the current pick clears
     * it. During a match the pick applies from the next one.
     */
    public void pick(Player p, Team team, boolean toggle) {
        GamePlayer gp = players.get(p.getUniqueId());
        if (gp == null) return;
        // With toggle, naming the current side clears it. Without toggle, naming a side always
        // sets it.
        gp.pick = team != null && (!toggle || gp.pick != team) ? team : null;
        // The time is kept even when the pick is cleared. deal() uses it to move the latest
        // pickers first.
        gp.pickedAt = now;
        if (gp.pick == null) Text.send(p, messages().component("picked-random"));
        else Text.send(p, messages().component(live() ? "picked-next" : "picked",
                "colour", gp.pick.color().asHexString(), "team", messages().name(gp.pick)));
        // A practising player keeps their own colour for the session; the pick
        // takes effect on the next start.
        if (!live() && !gp.practising && p.getGameMode() != GameMode.SPECTATOR) {
            int held = p.getInventory().getHeldItemSlot();
            lobbyHotbar(p, gp);
            p.getInventory().setHeldItemSlot(held);
        }
    }

    /**
     * Deal a shuffled roster out to the sides: each player onto the side they
     * named, the latest pickers moved across when a side holds more than half
     * the roster, then everyone without a pick onto the smaller side.
     *
     * @return the players whose pick could not be honoured, to be told so.
     */
    private List<GamePlayer> deal(List<GamePlayer> list) {
        Collections.shuffle(list);

        // Take what was named first; everyone else is placed afterwards.
        EnumMap<Team, List<GamePlayer>> sides = new EnumMap<>(Team.class);
        for (Team t : Team.values()) sides.put(t, new ArrayList<>());
        List<GamePlayer> open = new ArrayList<>();
        for (GamePlayer gp : list) {
            if (gp.pick != null) sides.get(gp.pick).add(gp);
            else open.add(gp);
        }

        // A side picked by more than half the roster sends its latest pickers
        // to the other side.
        int most = (list.size() + 1) / 2;
        List<GamePlayer> moved = new ArrayList<>();
        for (Team t : Team.values()) {
            List<GamePlayer> side = sides.get(t);
            // Latest pickers sort to the end, so they are the ones moved across. List.sort is
            // stable, so players with equal pickedAt keep their shuffled order.
            side.sort(Comparator.comparingLong(gp -> gp.pickedAt));
            while (side.size() > most) {
                GamePlayer crossing = side.remove(side.size() - 1);
                sides.get(t.other()).add(crossing);
                moved.add(crossing);
            }
        }

        // Players without a pick fill the smaller side.
        for (GamePlayer gp : open) {
            // Ties go to red, so with no picks at all the open players alternate red, blue, red
            // and so on.
            sides.get(sides.get(Team.RED).size() <= sides.get(Team.BLUE).size() ? Team.RED : Team.BLUE).add(gp);
        }

        for (Team t : Team.values()) {
            for (GamePlayer gp : sides.get(t)) gp.team = t;
        }
        return moved;
    }

    /* ============================== ticking ============================== */

    void tick() {
        now++;
        switch (phase) {
            case WAITING -> tickPractice();
            case FREEZE -> {
                timer--;
                // Countdown ticks once a second.
                if (timer > 0 && timer % 20 == 0) {
                    for (Player p : online()) fx.tick(p, timer / 20);
                }
                if (timer <= 0) goLive();
            }
            case LIVE -> tickLive();
            case ENDED -> {
                timer--;
                // Open the scoreboard three seconds into the end screen.
                if (timer == settings().endSeconds * 20 - 60) {
                    for (Player p : online()) plugin.scoreboard().open(p, this);
                }
                // Once a second for the first six seconds, a firework over one
                // of the winners in turn.
                if (timer % 20 == 0 && timer > settings().endSeconds * 20 - 120) {
                    List<GamePlayer> winners = winner != null ? roster(winner)
                            : champion != null ? List.of(champion) : List.of();
                    if (!winners.isEmpty()) {
                        // Cycles through the winners one per second, picked by the game tick, so a
                        // team's roster takes turns.
                        GamePlayer w = winners.get((int) ((now / 20) % winners.size()));
                        LivingEntity wp = w.body();
                        // Skip bots that are down; players are celebrated either way.
                        if (wp != null && (w.alive || !w.isBot()) && w.paint != null)
                            fx.firework(wp.getLocation().add(0, 1, 0), w.paint);
                    }
                }
                // Returning here skips the nametag and HUD ticks, since close() has already torn
                // them down.
                if (timer <= 0 && !backToLobby()) return; // closing tears everything down
            }
        }
        nametags.tick();
        hud.tick();
    }

    private void tickLive() {
        clock--;
        // Announce the configured time warnings on whole seconds.
        if (clock > 0 && clock % 20 == 0 && settings().timeWarnings.contains(clock / 20)) {
            warnedAt = now;
            warnedSeconds = clock / 20;
            for (Player p : online()) fx.timeWarning(p, warnedSeconds);
        }
        combat.tick();
        // combat, mines and flags can each call end(). Every step re-checks the phase, so nothing
        // runs on a match that has just finished.
        if (phase != Phase.LIVE) return; // a hit can end a Deathmatch mid-loop
        mines.tick();
        if (phase != Phase.LIVE) return;
        if (mode == Mode.CTF) {
            flags.tick();
            if (phase != Phase.LIVE) return;
        }

        for (GamePlayer gp : active()) {
            if (gp.alive) tickSafeZone(gp);
            if (gp.isBot()) {
                if (gp.alive) bots.tick(gp);
                else if (gp.respawnAt > 0 && now >= gp.respawnAt) spawnBot(gp, false);
                continue;
            }
            Player p = gp.player();
            if (p == null) continue; // offline but not yet pronounced left
            if (gp.alive) {
                combat.trigger(gp, p, now);
                keepInside(gp, p);
            } else if (gp.respawnAt > 0 && now >= gp.respawnAt) {
                spawn(gp, p, false);
            } else {
                killCam.tick(gp, p);
            }
        }

        if (clock <= 0) end();
    }

    /**
     * A player who strays outside the arena is walked back to the last place
     * they stood inside, or to a spawn if there is none yet.
     */
    private void keepInside(GamePlayer gp, Player p) {
        Location at = p.getLocation();
        if (arena.contains(at)) {
            // Only remember a place you are on the ground, not one you bounced into.
            if (now % 10 == 0 && p.isOnGround()) gp.lastInside = at;
            return;
        }
        // With no remembered place yet, the player is sent to a respawn point for their side.
        Nametags.teleport(p, gp.lastInside != null ? gp.lastInside : spawnFor(gp));
    }

    /* ========================== training practice ======================== */

    /** Whether a player is in a lobby training session. */
    public boolean practising(Player p) {
        GamePlayer gp = players.get(p.getUniqueId());
        return gp != null && gp.practising;
    }

    /**
     * Switch a player into, or out of, lobby training practice. Only honoured
     * in the lobby, and only while the server allows it.
     */
    public void practice(Player p, boolean on) {
        GamePlayer gp = players.get(p.getUniqueId());
        // Asking for the state a player is already in does nothing.
        if (gp == null || gp.practising == on) return;
        if (!on) {
            stopPractising(gp, p);
            Text.send(p, messages().component("practice-back"));
            hud.refreshScores();
            return;
        }
        if (!settings().practice) {
            Text.send(p, messages().component("practice-off"));
            return;
        }
        if (phase != Phase.WAITING) {
            Text.send(p, messages().component("practice-not-now"));
            return;
        }
        // Keep the lobby paint to restore when practice ends, and start the
        // session with a clean tracker.
        gp.lobbyPaint = gp.paint;
        gp.practising = true;
        gp.paint = practicePaint(gp);
        gp.practiceKills = 0;
        gp.minesLeft = 0;
        gp.splattedBy = null;
        gp.lastKill = null;
        practiceSpawn(gp, p, true);
        Text.send(p, messages().component("practice-on"));
        hud.refreshScores();
    }

    /** Take a practising player back to the lobby. */
    private void stopPractising(GamePlayer gp, Player p) {
        aim(gp, p, false);
        gp.practising = false;
        gp.alive = false;
        gp.paint = gp.lobbyPaint;
        gp.lobbyPaint = null;
        toLobby(p, gp);
    }

    /**
     * The paint for a training round: a chosen colour when colour picking is
     * on, the picked side's paint otherwise, and failing both the colour least
     * worn by whoever else is in training.
     */
    private Paint practicePaint(GamePlayer gp) {
        Paint chosen = chosenColour(gp);
        if (chosen != null) return chosen;
        if (gp.pick != null) return gp.pick.paint();
        // The player's own paint is left out of the count, so re-entering does not push them off
        // their own colour.
        return freestPaint(o -> o.practising && o != gp);
    }

    /** Spawn a training player at the spawn furthest from others: full hopper,
     *  protection after a respawn, and the practice exit item. */
    private void practiceSpawn(GamePlayer gp, Player p, boolean first) {
        Settings s = settings();
        gp.alive = true;
        gp.respawnAt = 0;
        gp.ammo = s.hopper;
        gp.reloading = 0;
        // A first spawn gets no timed protection. Only respawns do.
        gp.protectedUntil = first ? 0 : now + s.protectionTicks;
        gp.safeZone = null;
        aim(gp, p, false);

        // A copy, so the arena's spawn object is not the same instance stored in lastInside.
        Location at = furthestSpawn(gp, arena.allSpawns()).clone();
        Nametags.teleport(p, at);
        gp.lastInside = at;

        PlayerSnapshot.reset(p);
        Loadout.equip(content, s, p, gp, skinOf(gp));
        p.getInventory().setItem(8, Loadout.practiceExit(messages()));
        // Shows the grenade cooldown for the ticks still left, so the hotbar matches
        // grenadeReadyAt.
        if (gp.grenadeReadyAt > now)
            p.setCooldown(Loadout.grenade(content, gp.paint, s.grenadeCooldownTicks), (int) (gp.grenadeReadyAt - now));
        if (!first) fx.respawned(p);
    }

    /** Per-tick service for lobby training: combat, positioning, nothing else. */
    private void tickPractice() {
        boolean allowed = settings().practice;
        for (GamePlayer gp : active()) {
            if (!gp.practising) continue;
            Player p = gp.player();
            if (p == null) continue;
            // A server that switches training off turns everyone out of it.
            if (!allowed) {
                stopPractising(gp, p);
                Text.send(p, messages().component("practice-off"));
                continue;
            }
            combat.trigger(gp, p, now);
            keepInside(gp, p);
        }
        combat.tick();
    }

    /** A paintball hit during training: it is counted and shown in the feed,
     *  and the victim respawns straight away. */
    private void practiceHit(GamePlayer shooter, GamePlayer victim, Location at, Weapon weapon) {
        // The same checks as a match hit, but against the lobby rules in enemies().
        if (!victim.alive || victim.left || !enemies(shooter, victim)) return;
        if (isProtected(victim)) { fx.protectedHit(at); return; }

        // Practice hits never touch match stats or the kill limit.
        shooter.practiceKills++;
        shooter.hitUntil = now + settings().hitMarkerTicks;
        shooter.lastKill = victim.name;
        shooter.lastKillPaint = victim.paint;
        shooter.lastKillAt = now;
        victim.splattedBy = shooter.name;
        victim.splattedByPaint = shooter.paint;
        victim.splattedAt = now;
        // splat is 1, 2 or 3.
        victim.splat = 1 + ThreadLocalRandom.current().nextInt(3);
        feed.addFirst(new Kill(shooter.name, shooter.paint, victim.name, victim.paint, weapon, now));
        while (feed.size() > 3) feed.removeLast();

        Player vp = victim.player();
        fx.splatted(vp);
        fx.hitConfirm(shooter.player());
        // No spectating in practice: the victim respawns at once.
        if (vp != null) practiceSpawn(victim, vp, false);
    }

    /**
     * Whether a player may use their weapons: alive, and either in a live
     * match or practising in the lobby.
     */
    private boolean armed(GamePlayer gp) {
        // && binds tighter than ||: armed means alive, and either LIVE, or WAITING and practising.
        return gp.alive && (phase == Phase.LIVE || phase == Phase.WAITING && gp.practising);
    }

    /** Whether an arena can run in a given mode; answers carry the cause
     *  as a message key the command layer renders via {@link #messages()}. */
    public String whyNot(Mode m) {
        if (m == Mode.CTF && !arena.hasFlags()) return "ctf-no-flags";
        return null;
    }

    /** Start in the lobby's mode. */
    public boolean start() {
        return start(null);
    }

    /** Start in the given mode, or in the lobby's mode when none is given. */
    public boolean start(Mode as) {
        if (live() || size() == 0 || !open()) return false;
        // ENDED is not live(), so start can be called during the end screen. It returns to the
        // lobby first and gives up if that closes the game.
        if (phase == Phase.ENDED && !backToLobby()) return false; // the arena was removed
        Mode m = as != null ? as : lobbyMode();
        if (whyNot(m) != null) return false;
        this.mode = m;
        // The lobby choice is used up by this match. The next lobby falls back to the arena's
        // default unless someone chooses again.
        this.nextMode = null;

        // Practice ends for everyone when the match starts.
        for (GamePlayer gp : players.values()) {
            gp.practising = false;
            gp.lobbyPaint = null;
            gp.practiceKills = 0;
        }
        // Leavers are dropped before dealing, so they never take a side or a spawn slot.
        players.values().removeIf(gp -> gp.left);
        bots.clear(); // each round deals the right number afresh
        List<GamePlayer> list = new ArrayList<>(active());
        List<GamePlayer> moved = new ArrayList<>();

        if (mode.teams()) {
            moved = deal(list);
            for (GamePlayer gp : list) {
                gp.paint = gp.team.paint();
                gp.markerColour = chosenColour(gp);
            }
        } else {
            Collections.shuffle(list);
            for (GamePlayer gp : list) {
                gp.team = null;
                gp.markerColour = null;
                gp.paint = chosenColour(gp);
            }
            // Everyone without a chosen colour gets the least-worn one.
            for (GamePlayer gp : list) if (gp.paint == null) gp.paint = freestPaint();
        }

        bots.fill(); // after the players' paints are dealt

        for (GamePlayer gp : list) {
            // reset() runs before the mine count is set, so the count is not lost to the reset.
            gp.reset();
            gp.minesLeft = settings().minesPerMatch;
        }
        // Tell players who were moved off the side they picked.
        for (GamePlayer gp : moved) {
            Player p = gp.player();
            if (p != null) Text.send(p, messages().component("pick-moved",
                    "from", messages().name(gp.team.other()), "from_colour", gp.team.other().color().asHexString(),
                    "team", messages().name(gp.team), "colour", gp.team.color().asHexString()));
        }
        for (Team t : Team.values()) { kills.put(t, 0); captures.put(t, 0); }
        feed.clear();
        winner = null;
        champion = null;
        warnedAt = -1;
        paint.clear();
        combat.clear();
        mines.clear();
        flags.clear();
        if (mode == Mode.CTF) flags.start();

        played = true;
        phase = Phase.FREEZE;
        // Settings are in seconds and the game counts ticks, at 20 per second.
        timer = settings().freezeSeconds * 20;
        clock = settings().matchSeconds * 20;
        hud.refreshTeams();

        for (GamePlayer gp : active()) {
            if (gp.isBot()) {
                spawnBot(gp, true);
                continue;
            }
            Player p = gp.player();
            if (p == null) continue;
            spawn(gp, p, true);
            // Frozen players cannot move until goLive() removes the modifier. Here they are also
            // shown the opening count.
            freeze(p);
            fx.tick(p, timer / 20);
        }
        return true;
    }

    private void goLive() {
        phase = Phase.LIVE;
        liveAt = now;
        for (GamePlayer gp : active()) {
            Player p = gp.player();
            if (p == null) continue;
            unfreeze(p);
            fx.whistle(p);
        }
    }

    /* ============================== spawning ============================= */

    private void spawn(GamePlayer gp, Player p, boolean first) {
        Settings s = settings();
        gp.alive = true;
        gp.respawnAt = 0;
        gp.ammo = s.hopper;
        gp.reloading = 0;
        gp.protectedUntil = first ? 0 : now + s.protectionTicks;
        aim(gp, p, false);

        Location at = first ? slotFor(gp) : spawnFor(gp);
        // Copied, so the safe zone centre stays fixed while the spawn Location is reused.
        gp.safeZone = s.protectionRadius > 0 ? at.clone() : null;
        killCam.stop(gp, p);
        if (p.getGameMode() == GameMode.SPECTATOR) p.setSpectatorTarget(null);
        p.setGameMode(GameMode.ADVENTURE);
        Nametags.teleport(p, at);
        gp.lastInside = at;

        PlayerSnapshot.reset(p);
        Loadout.equip(content, s, p, gp, skinOf(gp));
        // With the reset setting, a respawn clears any grenade cooldown still left. The next line
        // then finds nothing to show.
        if (!first && s.grenadeResetOnRespawn && gp.grenadeReadyAt > now) {
            gp.grenadeReadyAt = 0;
            p.setCooldown(Loadout.grenade(content, gp.paint, s.grenadeCooldownTicks), 0);
        }
        if (gp.grenadeReadyAt > now)
            p.setCooldown(Loadout.grenade(content, gp.paint, s.grenadeCooldownTicks), (int) (gp.grenadeReadyAt - now));

        if (!first) fx.respawned(p);
    }

    /**
     * Put a bot on the field: at its roster slot for the first spawn, and
     * wherever a player would respawn after that.
     */
    void spawnBot(GamePlayer gp, boolean first) {
        Settings s = settings();
        gp.alive = true;
        gp.respawnAt = 0;
        gp.ammo = s.hopper;
        gp.reloading = 0;
        gp.protectedUntil = first ? 0 : now + s.protectionTicks;
        Location at = first ? slotFor(gp) : spawnFor(gp);
        gp.lastInside = at;
        gp.safeZone = s.protectionRadius > 0 ? at.clone() : null;
        if (bots.place(gp, at)) hud.refreshTeams();
    }

    /** The spawn a player holds at the start of a round: by its place on the roster. */
    private Location slotFor(GamePlayer gp) {
        List<Location> spawns = spawnsFor(gp);
        // The roster is sorted by rank, highest first, so a team's slots follow rank order.
        int i = gp.team != null ? roster(gp.team).indexOf(gp) : active().indexOf(gp);
        // indexOf gives -1 for a player missing from the list, and max clamps that to the first
        // spawn. The modulo wraps extra players back onto the spawn list.
        Location at = spawns.get(Math.max(0, i) % spawns.size()).clone();
        // More players than spawns: line the extras up beside them so no two
        // are placed on top of each other.
        if (i >= spawns.size()) at.add(i / spawns.size() * 0.8, 0, 0);
        return at;
    }

    /** Team players respawn at a random team spawn; FFA at the spawn furthest from others. */
    Location spawnFor(GamePlayer gp) {
        List<Location> spawns = spawnsFor(gp);
        // This picks an index from 0 to size - 1. An empty spawn list for the team would throw
        // here.
        if (gp.team != null) return spawns.get((int) (Math.random() * spawns.size()));
        return furthestSpawn(gp, spawns);
    }

    /** The spawn with the nearest other player on the field as far away as possible. */
    private Location furthestSpawn(GamePlayer gp, List<Location> spawns) {
        Location best = spawns.get(0);
        double furthest = -1;
        for (Location at : spawns) {
            double nearest = Double.MAX_VALUE;
            for (GamePlayer o : active()) {
                // Only others on the field count: alive, and in the lobby only
                // those practising.
                boolean onField = o != gp && o.alive && (phase != Phase.WAITING || o.practising);
                LivingEntity op = onField ? o.body() : null;
                if (op == null || !op.getWorld().equals(at.getWorld())) continue;
                // Squared distances are enough here, since they are only compared with each other.
                nearest = Math.min(nearest, op.getLocation().distanceSquared(at));
            }
            // With no other body on the field, every spawn scores Double.MAX_VALUE. The strict
            // comparison then keeps the first spawn in the list.
            if (nearest > furthest) { furthest = nearest; best = at; }
        }
        return best;
    }

    private List<Location> spawnsFor(GamePlayer gp) {
        if (gp.team != null) return arena.spawns(gp.team);
        return arena.allSpawns();
    }

    /* ======================== protection / safe zones ===================== */

    boolean isProtected(GamePlayer gp) {
        // A safe zone protects for as long as it is set, whatever protectedUntil says. It is only
        // dropped by stepping out or by attacking.
        return now < gp.protectedUntil || gp.safeZone != null;
    }

    /**
     * Tend one player's spawn safe zone: it lasts until the player steps out
     * of it, and while inside, the owner sees its outline.
     */
    private void tickSafeZone(GamePlayer gp) {
        if (gp.safeZone == null) return;
        LivingEntity body = gp.body();
        if (body == null) return;
        Settings s = settings();
        // Stepping outside ends the zone for good. Walking back in does not restore it.
        if (!inSafeZone(body.getLocation(), gp.safeZone)) { gp.safeZone = null; return; }
        // Only the owner sees the outline.
        if (now % 10 == 0 && body instanceof Player p)
            fx.safeZone(p, gp.safeZone, s.protectionRadius, s.protectionSquare, gp.paint);
    }

    private boolean inSafeZone(Location at, Location centre) {
        Settings s = settings();
        double r = s.protectionRadius;
        if (r <= 0 || centre == null || at.getWorld() == null || !at.getWorld().equals(centre.getWorld())) return false;
        double dx = at.getX() - centre.getX(), dz = at.getZ() - centre.getZ();
        // The vertical tolerance is at least 3 blocks whatever the radius. With r = 2 a player may
        // be 3 blocks above or below the centre. With r = 5, 5 blocks.
        return Math.abs(at.getY() - centre.getY()) <= Math.max(3, r)
                && (s.protectionSquare ? Math.abs(dx) <= r && Math.abs(dz) <= r : dx * dx + dz * dz <= r * r);
    }

    /**
     * Is this spot inside an enemy spawn? Mines check it before being placed,
     * so nobody seeds the opposite base.
     */
    private boolean inEnemySafeZone(GamePlayer gp, Location at) {
        // In free-for-all every spawn counts as enemy, the player's own included.
        List<Location> spawns = gp.team != null ? arena.spawns(gp.team.other()) : spawnsFor(gp);
        for (Location spawn : spawns) if (inSafeZone(at, spawn)) return true;
        return false;
    }

    /** Drop a player's safe zone, e.g. once they attack. */
    void leaveSafeZone(GamePlayer gp) {
        gp.safeZone = null;
    }

    /* ============================== combat =============================== */

    void hit(GamePlayer shooter, GamePlayer victim, Location at, Weapon weapon) {
        if (phase == Phase.WAITING) { practiceHit(shooter, victim, at, weapon); return; }
        // Hits during FREEZE or ENDED are ignored, as are hits on someone already down or gone.
        if (phase != Phase.LIVE || !victim.alive || victim.left || !enemies(shooter, victim)) return;
        if (isProtected(victim)) { fx.protectedHit(at); return; }

        // Only marker balls count as shots, so only they count as hits: accuracy stays within 100%.
        if (weapon == Weapon.MARKER) shooter.stats.hits++;
        shooter.stats.kills++;
        victim.stats.deaths++;
        victim.alive = false;
        // A respawnAt above 0 is what tickLive waits for. now is at least 1 by the first hit, so
        // this is always positive.
        victim.respawnAt = now + settings().respawnTicks;

        // Free-for-all shooters have no team, so no team tally moves.
        if (shooter.team != null) kills.merge(shooter.team, 1, Integer::sum);
        feed.addFirst(new Kill(shooter.name, shooter.paint, victim.name, victim.paint, weapon, now));
        while (feed.size() > 3) feed.removeLast();
        // Tracker messages roll against whoever actually shot you.
        victim.splattedBy = shooter.name;
        victim.splattedByPaint = shooter.paint;
        victim.splattedAt = now;
        victim.splat = 1 + ThreadLocalRandom.current().nextInt(3);
        shooter.lastKill = victim.name;
        shooter.lastKillPaint = victim.paint;
        shooter.lastKillAt = now;
        shooter.hitUntil = now + settings().hitMarkerTicks;

        Player vp = victim.player();
        Player sp = shooter.player();
        LivingEntity fell = victim.body();
        // If the victim's body is gone, the hit location stands in for where they fell.
        victim.fellAt = fell != null ? fell.getLocation() : at.clone();
        fx.splatted(vp);
        fx.hitConfirm(sp);
        flags.drop(victim); // the flag waits wherever you fell
        if (victim.isBot()) bots.splat(victim);

        if (vp != null) {
            aim(victim, vp, false);
            fx.knockedOut(vp);
            // Dead players spectate with an empty inventory, so they can't
            // shoot, throw, or carry a flag.
            vp.getInventory().clear();
            vp.setGameMode(GameMode.SPECTATOR);
            if (settings().killerCamera) killCam.start(victim, vp, shooter);
        }

        hud.refreshScores();

        // First to the kill limit takes it: in Deathmatch your own count, in
        // TeamDeathmatch the team's. CTF has its own limit.
        int limit = settings().killLimit;
        if (limit > 0 && mode != Mode.CTF) {
            // In TeamDeathmatch the shooter's team total is compared with the limit. A limit of 0
            // or less means kills never end the match.
            int score = mode == Mode.FFA ? shooter.stats.kills : kills.get(shooter.team);
            if (score >= limit) end();
        }
    }

    /**
     * A flag came home. First back to the configured captures ends the match,
     * so a game only runs as long as it takes to pick a winner.
     */
    void captured(Team team) {
        captures.merge(team, 1, Integer::sum);
        hud.refreshScores();
        // Checked after every capture, so with a target of 3 the third capture ends the match at
        // once.
        if (captures.get(team) >= settings().captures) end();
    }

    /* ============================ ending / reset ========================== */

    public void end() {
        // Only a live match can end, so a second call, or one after the end, does nothing.
        if (!live()) return;
        combat.clear();
        mines.clear();
        flags.clear();
        if (mode.teams()) {
            int red = score(Team.RED), blue = score(Team.BLUE);
            // Equal scores leave winner null, and won() then reports a draw.
            winner = red == blue ? null : red > blue ? Team.RED : Team.BLUE;
        } else {
            // Only name a champion when it isn't a coin flip.
            List<GamePlayer> top = standings();
            // Standings are sorted by kills, then by fewer deaths. The leader is clear when they
            // have strictly more kills than second place, or equal kills and strictly fewer
            // deaths. A full tie names no champion.
            boolean clear = !top.isEmpty() && (top.size() == 1
                    || top.get(0).stats.kills > top.get(1).stats.kills
                    || top.get(0).stats.deaths < top.get(1).stats.deaths);
            champion = clear ? top.get(0) : null;
        }
        // record() asks won() for each player, so winner and champion must be settled above before
        // this call.
        record();

        phase = Phase.ENDED;
        endedAt = now;
        timer = settings().endSeconds * 20;
        for (GamePlayer gp : active()) {
            Player p = gp.player();
            if (p == null) continue;
            aim(gp, p, false);
            unfreeze(p);
            killCam.stop(gp, p);
            if (p.getGameMode() == GameMode.SPECTATOR) p.setSpectatorTarget(null);
            p.setGameMode(GameMode.ADVENTURE);
            // The match kit goes for the end screen.
            p.getInventory().clear();
            // won() may return null for a draw, so only an explicit TRUE plays the winning
            // fanfare.
            fx.fanfare(p, won(gp) == Boolean.TRUE);
        }
        hud.refreshScores();
    }

    /** Add this match to every roster member's lifetime record. */
    private void record() {
        StatsStore stats = plugin.stats();
        for (GamePlayer gp : players.values()) {
            if (gp.paint == null || gp.isBot()) continue; // players never dealt in, and bots, are not recorded
            // Leavers are recorded without a win or loss.
            stats.record(gp.id, gp.name, gp.stats, !gp.left, gp.left ? null : won(gp));
        }
        stats.played(arena.id());
        stats.save();
    }

    /** Did this player win, null when nobody did (a draw). */
    public Boolean won(GamePlayer gp) {
        if (mode.teams()) return winner == null ? null : gp.team == winner;
        return champion == null ? null : gp == champion;
    }

    boolean open() {
        // The registry must still map this id to this very Arena object. An arena that was
        // replaced under the same id counts as closed.
        return arena.enabled() && plugin.arenas().get(arena.id()) == arena;
    }

    /**
     * Return to the lobby and wait for the next start, with the paint cleared
     * from the field. Closes the game instead if the arena is no longer open.
     */
    private boolean backToLobby() {
        // false tells the caller the game has been closed and must not be touched further.
        if (!open()) { broadcast(messages().component("closed")); close(); return false; }
        phase = Phase.WAITING;
        combat.clear();
        mines.clear();
        flags.clear();
        paint.clear();
        // Players who left mid-match are dropped from the roster now.
        players.values().removeIf(gp -> gp.left);
        bots.clear(); // a new round picks its own figures for its own roster
        for (GamePlayer gp : active()) {
            Player p = gp.player();
            if (p != null) toLobby(p, gp);
        }
        hud.refreshTeams();
        return true;
    }

    /** Tear everything down; players who left meanwhile are already gone. */
    void close() {
        combat.clear();
        mines.clear();
        flags.clear();
        paint.clear();
        nametags.clear();
        bots.clear();
        for (GamePlayer gp : active()) {
            Player p = gp.player();
            if (p == null) continue;
            unfreeze(p);
            hud.leave(p);
            killCam.stop(gp, p);
            if (p.getGameMode() == GameMode.SPECTATOR) p.setSpectatorTarget(null);
            manager.forget(p);
            plugin.snapshots().restore(p);
        }
        hud.close();
        manager.reset(arena);
    }

    /** Stop the game: a live match is told and ended; a lobby just closes. */
    public void stop() {
        if (live()) {
            broadcast(messages().component("match-stopped"));
            end();
        } else {
            broadcast(messages().component("closed"));
            close();
        }
    }

    /* ============================ movement lock ========================== */

    private static NamespacedKey FREEZE_KEY;
    private static NamespacedKey AIM_KEY;

    private static void freeze(Player p) {
        for (Attribute a : new Attribute[]{Attribute.MOVEMENT_SPEED, Attribute.JUMP_STRENGTH}) {
            AttributeInstance inst = p.getAttribute(a);
            // Skip an attribute that already carries the freeze modifier, so a repeated freeze
            // never stacks a second one under the same key.
            if (inst == null || modifier(inst, FREEZE_KEY) != null) continue;
            // With MULTIPLY_SCALAR_1, an amount of -1 scales the value by (1 + -1) = 0, so walking
            // speed and jump strength both drop to zero while frozen.
            inst.addModifier(new AttributeModifier(FREEZE_KEY, -1, AttributeModifier.Operation.MULTIPLY_SCALAR_1,
                    EquipmentSlotGroup.ANY));
        }
    }

    static void unfreeze(Player p) {
        // The key only exists once a Game has been built. Before that nobody can carry the freeze
        // modifier, so there is nothing to remove.
        if (FREEZE_KEY == null) return;
        for (Attribute a : new Attribute[]{Attribute.MOVEMENT_SPEED, Attribute.JUMP_STRENGTH}) {
            AttributeInstance inst = p.getAttribute(a);
            AttributeModifier mine = inst == null ? null : modifier(inst, FREEZE_KEY);
            if (mine != null) inst.removeModifier(mine);
        }
    }

    private static AttributeModifier modifier(AttributeInstance inst, NamespacedKey key) {
        for (AttributeModifier m : inst.getModifiers()) if (key.equals(m.getKey())) return m;
        return null;
    }

    /**
     * Strip every movement and jump modifier in this plugin's namespace from
     * a player, such as a freeze or aim slowdown left behind.
     */
    public static void clearModifiers(Player p, Plugin plugin) {
        // NamespacedKey(plugin, ...) uses the lower-cased plugin name as its namespace, so this
        // matches the freeze and aim keys and any other key this plugin made.
        String ns = plugin.getName().toLowerCase(Locale.ROOT);
        for (Attribute a : new Attribute[]{Attribute.MOVEMENT_SPEED, Attribute.JUMP_STRENGTH}) {
            AttributeInstance inst = p.getAttribute(a);
            if (inst == null) continue;
            // Iterate over a copy, because removing modifiers while walking the live collection
            // would change it mid-loop.
            for (AttributeModifier m : new ArrayList<>(inst.getModifiers()))
                if (m.getKey() != null && m.getKey().getNamespace().equals(ns)) inst.removeModifier(m);
        }
    }

    List<Player> online() {
        List<Player> out = new ArrayList<>();
        for (GamePlayer gp : active()) {
            Player p = gp.player();
            if (p != null) out.add(p);
        }
        return out;
    }

    void broadcast(Component c) {
        for (Player p : online()) Text.send(p, c);
    }

    /* ============================== throwing ============================= */

    public void throwGrenade(Player p) {
        GamePlayer gp = players.get(p.getUniqueId());
        // A grenade thrown before grenadeReadyAt is refused without a message.
        if (gp == null || !armed(gp) || now < gp.grenadeReadyAt) return;
        // Flag carriers may only throw when the server allows it.
        if (flags.carrying(gp) && !settings().carrierThrows) return;
        int cooldown = settings().grenadeCooldownTicks;
        gp.grenadeReadyAt = now + cooldown;
        leaveSafeZone(gp); // a throw is an attack: the zone won't protect you from yourself
        combat.throwGrenade(gp, p);
        // A cooldown of 0 lets grenades be thrown every tick, with no hotbar cooldown shown.
        if (cooldown > 0) p.setCooldown(Loadout.grenade(content, gp.paint, cooldown), cooldown);
    }

    public void placeMine(Player p, Block block, BlockFace face) {
        GamePlayer gp = players.get(p.getUniqueId());
        if (gp == null || phase != Phase.LIVE || !gp.alive || gp.paint == null) return;
        // Flag carriers may only lay mines when the server allows it.
        if (flags.carrying(gp) && !settings().carrierThrows) return;
        // No mines in an enemy spawn; the player is told why it did not take.
        if (block != null && inEnemySafeZone(gp, block.getLocation().add(0.5, 1, 0.5))) {
            Text.actionBar(p, messages().component("mine-in-spawn"));
            return;
        }
        if (!mines.place(gp, p, block, face)) return;
        leaveSafeZone(gp); // a mine is an attack too

        // Keep the hotbar honest about what is left.
        PlayerInventory inv = p.getInventory();
        // Only the 9 hotbar slots are updated. The mine item goes away once no mines are left.
        for (int i = 0; i < 9; i++) {
            if (Loadout.isMine(content, inv.getItem(i)))
                inv.setItem(i, gp.minesLeft > 0 ? Loadout.mine(content, gp.paint, gp.minesLeft) : null);
        }
    }

    /* ============================ aiming/reload ========================== */

    public void toggleAim(Player p) {
        GamePlayer gp = players.get(p.getUniqueId());
        if (gp == null || !armed(gp)) return;
        // No raising the aim while reloading or carrying a flag.
        if (!gp.aiming && (gp.reloading > 0 || flags.carrying(gp))) return;
        // Debounce: ignore toggles within 4 ticks of the last aim change.
        if (now - gp.aimChangedAt < 4) return;
        aim(gp, p, !gp.aiming);
    }

    /** Lower the aim, if it is raised. */
    public void lowerAim(Player p) {
        GamePlayer gp = players.get(p.getUniqueId());
        if (gp != null && gp.aiming) aim(gp, p, false);
    }

    /** Set aim state, swap the markers in the hotbar, and (on change) play feedback. */
    void aim(GamePlayer gp, Player p, boolean on) {
        boolean changed = gp.aiming != on;
        gp.aiming = on;
        // aimChangedAt feeds the 4 tick debounce in toggleAim.
        if (changed) gp.aimChangedAt = now;
        // With no player the state is only recorded, and the hotbar and speed are left alone.
        if (p == null) return;

        PlayerInventory inv = p.getInventory();
        int held = inv.getHeldItemSlot();
        for (int i = 0; i < 9; i++) {
            if (Loadout.isMarker(content, inv.getItem(i)) && gp.paint != null) {
                // Only the marker in the held slot shows as aimed. Every other marker is shown
                // lowered.
                boolean aimed = on && i == held;
                if (Loadout.isAimed(content, inv.getItem(i)) != aimed)
                    inv.setItem(i, Loadout.marker(content, skinOf(gp), aimed));
            }
        }

        AttributeInstance speed = p.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed != null) {
            AttributeModifier old = modifier(speed, AIM_KEY);
            if (old != null) speed.removeModifier(old);
            // The slowdown is a fraction of speed. An aimSlowdown of 0.3 multiplies speed by 0.7.
            // The old modifier is removed first, so raising the aim again never stacks.
            if (on) speed.addModifier(new AttributeModifier(AIM_KEY, -settings().aimSlowdown,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1,
                    EquipmentSlotGroup.ANY));
        }

        if (changed) fx.aim(p, on);
    }

    public void reload(Player p) {
        GamePlayer gp = players.get(p.getUniqueId());
        if (gp == null || !armed(gp)) return;
        combat.reload(gp, p);
    }

    /* ============================== clock text =========================== */

    public String clockText() {
        // Before the clock runs, the full match length is shown. While live, the seconds round up:
        // clock 1 to 20 shows 1, clock 21 shows 2.
        int seconds = phase == Phase.WAITING ? settings().matchSeconds
                : phase == Phase.FREEZE ? settings().matchSeconds
                : (clock + 19) / 20;
        return Text.clock(Math.max(0, seconds));
    }
}
