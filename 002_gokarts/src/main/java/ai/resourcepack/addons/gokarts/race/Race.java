package ai.resourcepack.addons.gokarts.race;

import ai.resourcepack.addons.gokarts.GoKartsPlugin;
import ai.resourcepack.addons.gokarts.config.Messages;
import ai.resourcepack.addons.gokarts.config.Settings;
import ai.resourcepack.addons.gokarts.content.Content;
import ai.resourcepack.addons.gokarts.libs.kyori.adventure.text.Component;
import ai.resourcepack.addons.gokarts.text.Text;
import ai.resourcepack.addons.gokarts.track.Track;
import ai.resourcepack.engine.api.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * One race on one {@link Track}: its lifecycle and the racers in it.
 */
public final class Race {
    /** Grid ticks of the three lights and of lights out. */
    static final int LIGHT_1 = 20;
    static final int LIGHT_2 = 40;
    static final int LIGHT_3 = 60;
    static final int GO = 80;

    /// Phases of a race
    public enum Phase { WAITING, STARTING, GRID, RACING, RESULTS }
    /// One driver's result on the results screen and in the records
    public record Result(
            UUID id,
            String name,
            KartColour colour,
            /// 1 based; DNFs after the finishers
            int place,
            /// Race clock ticks of finishing; -1 for a DNF
            long ticks,
            /// Ticks; -1 without a completed lap
            long bestLap,
            boolean dnf,
            boolean bot){ }
    final GoKartsPlugin plugin;
    /** The manager that owns this race. */
    final RaceManager manager;

    /** This race's track. */
    final Track track;

    final Hud hud;

    final Items items;

    /** Every racer of this race, real and bot, by player id or bot id. */
    final Map<UUID, Racer> members = new LinkedHashMap<>();

    /** Running order, sorted by position. */
    final List<Racer> order = new ArrayList<>();

    Phase phase = Phase.WAITING;
    int phaseTicks;

    /** Ticks since lights out. */
    long clock;
    /**
     * Set by a forced start; cleared when the race goes back to the lobby or is reset.
     */
    boolean forced;
    int finishers;
    /**
     * -1 until someone finishes; starts the finish timeout.
     */
    long firstFinish = -1;
    int laps;
    String feed = "";
    int feedTicks;

    private List<Result> lastResults = List.of();

    private String fastestName;
    private long fastestLap = -1;
    private int botsWanted;
    private final List<Racer> bots = new ArrayList<>();

    /**
     * The bots' racing line, worked out on the grid only when bots are added.
     */
    private List<double[]> line = List.of();

    Race(final GoKartsPlugin plugin, final RaceManager manager, final Track track) {
        this.plugin = plugin;
        this.manager = manager;
        this.track = track;
        this.hud = new Hud(this);
        this.items = new Items(this);
    }
    /** This race's track. */
    public Track track() {
        return track;
    }
    /** Current phase */
    public Phase phase() {
        return phase;
    }
    /** Number of racers */
    public int size() {
        return members.size();
    }
    /** The results of the last completed race, or none */
    public List<Result> lastResults() {
        return lastResults;
    }
    /** Laps to run */
    public int laps() {
        // laps is only set on the grid; before that the track's laps, then the configured laps,
        // apply.
        return laps > 0 ? laps : track.laps() > 0 ? track.laps() : settings().laps;
    }
    /** Config convenience */
    Settings settings() {
        return plugin.settings();
    }
    /** Messages convenience */
    Messages messages() {
        return plugin.messages();
    }

    /** Content convenience */
    Content content() {
        return plugin.content();
    }

    Racer racer(final Player p) {
        return members.get(p.getUniqueId());
    }

    boolean owns(final UUID chassis) {
        for (final Racer r : members.values()) {
            if (r.kart != null && r.kart.uniqueId().equals(chassis)) return true;
        }
        return false;
    }

    Racer ownerOf(final Vehicle v) {
        for (final Racer r : members.values()) {
            if (r.kart != null && r.kart.uniqueId().equals(v.uniqueId())) return r;
        }
        return null;
    }

    // ---- Lifecycle --------------------------------------------------------------
    /**
     * Put the player in this race: snapshot and reset them, then send them to the lobby.
     *
     * @return false only when the snapshot could not be taken
     */
    boolean join(final Player p) {
        // The snapshot must be taken before the reset, or the player's own state would be lost; on
        // failure the player is not added.
        if (!plugin.snapshots().take(p)) {
            return false;
        }
        PlayerSnapshot.reset(p);
        final Racer r = new Racer(p);
        r.wanted = plugin.colours().get(p.getUniqueId());
        members.put(p.getUniqueId(), r);
        p.setGameMode(GameMode.ADVENTURE);
        p.teleport(track.lobby());
        final boolean running = phase == Phase.GRID || phase == Phase.RACING;
        // No hint while a race is on; the running notice below is sent instead.
        final String hint = running ? "" : p.hasPermission("gokarts.start")
                ? messages().raw("hint-start")
                : !settings().autoStart
                ? messages().raw("hint-staff")
                : messages().raw("hint-wait").replace("{min}", String.valueOf(settings().minPlayers));
        Text.send(
                p,
                Text.mm(messages().raw("joined")
                        .replace("{prefix}", messages().raw("prefix"))
                        .replace("{track}", Text.MM.escapeTags(track.name()))
                        .replace("{hint}", hint)));
        if (running) {
            Text.send(p, messages().component("race-running", "track", track.name()));
        }
        return true;
    }
    /** Remove the player from the race; a finisher who leaves keeps their classification */
    void leave(final Player p) {
        final Racer r = members.remove(p.getUniqueId());
        if (r == null) {
            return;
        }
        // Captured before removal from the order so end() still ranks a finisher who has left.
        if (r.finished && order.contains(r)) departed.add(r);
        order.remove(r);
        dropKart(r);
        hud.leave(p);
        if (!plugin.snapshots().restore(p)) {
            p.teleport(p.getWorld().getSpawnLocation());
        }
        // Once only bots remain, the race closes
        if (members.values().stream().allMatch(Racer::isBot)) {
            items.clear();
            dropBots();
            members.clear();
            reset();
            manager.closed(this);
        }
    }

    /** Finishers who left before the results. */
    private final List<Racer> departed = new ArrayList<>();

    /** Clock of the most recent finish. */
    private long lastFinish;

    // ---- Choices -----------------------------------------------------------------

    /** Ticks nearly still before a kart counts as stuck: 30 ticks, 1.5s */
    static final int STUCK_STILL = 30;

    /** Record the wanted kart colour */
    public void wantColour(final Player p, final KartColour c) {
        final Racer r = racer(p);
        if (r != null) {
            r.wanted = c;
        }
    }

    /** Force-start this race without bots. */
    public boolean start() {
        return start(0);
    }

    /**
     * Force this race onto the grid now, unless it is already on it, racing or showing results.
     *
     * @param bots bots to add, negative to fill the grid, {@code 0} for none
     * @return whether the race was started
     */
    public boolean start(final int bots) {
        // A start is allowed while waiting or counting down.
        if (phase == Phase.GRID || phase == Phase.RACING || phase == Phase.RESULTS) {
            return false;
        }
        if (members.isEmpty()) {
            return false;
        }
        forced = true;
        botsWanted = bots;
        grid();
        return true;
    }

    /** Pick the drivers, fill up with bots, hand out colours and park the karts */
    private void grid() {
        // Clears the previous race's state before drivers are picked; satOut and wanted colours
        // survive it.
        resetRace();
        laps = track.laps() > 0 ? track.laps() : settings().laps;
        // Those who sat out most often get a place first
        final List<Racer> in = new ArrayList<>(members.values());
        // Every kart needs its own colour, so the grid never holds more racers than there are
        // colours.
        final int slots = Math.min(track.grid().size(), KartColour.values().length);
        // List.sort is stable, so racers who sat out equally often keep their join order from the
        // LinkedHashMap.
        in.sort(Comparator.comparingInt((Racer r1) -> -r1.satOut));
        final List<Racer> chosen = new ArrayList<>(in.subList(0, Math.min(slots, in.size())));
        // Those left out move up for the next grid; the chosen reset their count to 0 below.
        for (final Racer r : in.subList(chosen.size(), in.size())) {
            r.satOut++;
            final Player p = r.player();
            if (p != null) Text.send(p, messages().component("grid-full"));
        }
        // Bots fill whatever the grid still has room for
        final int room = slots - chosen.size();
        // With 8 slots and 3 players, room is 5: botsWanted -1 gives 5 bots, 2 gives 2, 0 gives
        // none.
        final int botCount = botsWanted < 0 ? room : Math.min(botsWanted, room);
        if (botCount > 0) {
            // The racing line is only worked out when bots will drive it.
            line = track.racingLine(1.0);
            for (final Racer b : Bots.make(this, botCount)) {
                members.put(b.id, b);
                bots.add(b);
                chosen.add(b);
            }
        }
        // Wanted colours first, whoever wanted none takes what remains
        final Set<KartColour> free = EnumSet.allOf(KartColour.class);
        final List<Racer> placed = new ArrayList<>();
        for (final Racer r : chosen) {
            r.satOut = 0;
            // free.remove fails for a colour already taken, so the earlier racer in chosen order
            // wins a contested colour and the later one falls through to the next loop.
            if (r.wanted != null && free.remove(r.wanted)) {
                r.colour = r.wanted;
                placed.add(r);
            }
        }
        for (final Racer r : chosen) {
            if (r.colour != null) continue;
            // chosen never exceeds slots, which never exceeds the colour count, so a free colour
            // is always left here.
            final KartColour c = free.iterator().next();
            free.remove(c);
            r.colour = c;
            placed.add(r);
        }
        // Grid slots are dealt at random, not by who was chosen first; placed never outgrows the
        // grid, so grid().get(i) stays in range.
        Collections.shuffle(placed);
        for (int i = 0; i < placed.size(); i++) {
            final Racer r = placed.get(i);
            // A player who has gone gets no kart
            final Player p = r.player();
            // A skipped player keeps their colour but gets no kart and no place in the running
            // order.
            if (p == null && !r.isBot()) continue;
            final Location slot = track.grid().get(i).clone();
            slot.setWorld(track.world());
            final Optional<Vehicle> made = content().engine().vehicles().spawn(slot, Content.id(r.colour.vehicle()));
            if (made.isEmpty()) {
                plugin.getLogger().warning("RP Engine would not park gokarts:" + r.colour.vehicle()
                        + ". Is the gokarts content loaded (/rp reload)?");
                // Without a kart the racer sits this race out
                r.colour = null;
                continue;
            }
            final Vehicle v = made.get();
            v.setEnabled(false); // parked until lights out
            r.kart = v;
            if (r.isBot()) {
                r.racing = true;
                r.lap = 1;
                // Racers start on gate 0 with gate 1 next; with a single checkpoint 1 % 1 makes
                // gate 0 the next one.
                r.next = 1 % track.checkpoints().size();
                r.last = 0;
                r.lastGateTick = 0;
                r.lapStartTick = 0;
                v.drive(Bots.NOTHING);
                Bots.seat(this, r);
                order.add(r);
                continue;
            }
            p.teleport(slot);
            v.seat(p);
            v.holdOccupant(p, true);
            r.racing = true;
            r.lap = 1;
            r.next = 1 % track.checkpoints().size();
            r.last = 0;
            r.lastGateTick = 0;
            r.lapStartTick = 0;
            p.getInventory().clear();
            p.getInventory().setItem(0, content().item("no_item"));
            p.getInventory().setHeldItemSlot(0);
            order.add(r);
            hud.join(p);
            Text.send(p, messages().component("how-to"));
            r.subline(messages().plain("hud-waiting"), 80);
        }
        // If no racer got a kart the race falls back to waiting instead of running an empty grid.
        if (order.isEmpty()) {
            phase = Phase.WAITING;
            return;
        }
        items.start();
        phase = Phase.GRID;
        phaseTicks = 0;
        clock = 0;
    }

    // ---- The loop ------------------------------------------------------------------

    /** Runs once per tick */
    void tick() {
        // Counted before the switch, so the first tick of a phase sees 1, and lights fire at
        // exactly phaseTicks 20, 40, 60 and 80.
        phaseTicks++;
        switch (phase) {
            case WAITING -> {
                if (settings().autoStart && members.size() >= settings().minPlayers) {
                    phase = Phase.STARTING;
                    phaseTicks = 0;
                }
                if (phaseTicks % 20 == 0) lobbyBar(-1);
            }
            case STARTING -> {
                // Count down while enough racers remain or the start was forced
                final int left = settings().lobbyCountdown * 20 - phaseTicks;
                // && binds tighter than ||, so this reads (autoStart and enough players) or
                // forced; a forced start keeps counting below the minimum.
                if (!(settings().autoStart && members.size() >= settings().minPlayers || forced)) {
                    phase = Phase.WAITING;
                    phaseTicks = 0;
                    break;
                }
                if (left <= 0) {
                    grid();
                    break;
                }
                // Rounds up: with lobbyCountdown 10, phaseTicks 20 leaves 180 ticks and shows 9,
                // while 181 ticks would show 10.
                if (phaseTicks % 20 == 0) lobbyBar((left + 19) / 20);
            }
            case GRID -> tickGrid();
            case RACING -> tickRacing();
            case RESULTS -> {
                if (phaseTicks >= settings().resultsSeconds * 20) {
                    backToLobby();
                }
            }
            default -> {
            }
        }
        // A race with nobody left in it ends
        if (phase == Phase.GRID || phase == Phase.RACING) {
            if (order.isEmpty()) {
                // Finishers who left still get their results
                if (!departed.isEmpty()) {
                    end(false);
                } else {
                    items.clear();
                    broadcast(messages().component("race-abandoned"));
                    backToLobby();
                }
            }
        }
        if (phase == Phase.GRID || phase == Phase.RACING) hud.tick();
        if (phase != Phase.RESULTS) holdInLobby();
    }

    /**
     * Keep racers without a kart within the lobby.
     */
    private void holdInLobby() {
        final Location lobby = track.lobby();
        if (lobby == null || lobby.getWorld() == null) {
            return;
        }
        final double radius = settings().lobbyRadius;
        for (final Racer r : members.values()) {
            if (r.kart != null) continue;
            final Player p = r.player();
            if (p == null) continue;
            final Location at = p.getLocation();
            // Out means another world, farther than the radius across, more than 1.5 below or more
            // than 6 above the lobby.
            final boolean out = at.getWorld() != lobby.getWorld()
                    || Math.hypot(at.getX() - lobby.getX(), at.getZ() - lobby.getZ()) > radius
                    || at.getY() < lobby.getY() - 1.5 || at.getY() > lobby.getY() + 6;
            if (!out) continue;
            // Keeps the player's view direction and clears fall distance so the pull back does not
            // cause fall damage.
            final Location back = lobby.clone();
            back.setYaw(at.getYaw());
            back.setPitch(at.getPitch());
            p.setFallDistance(0f);
            p.teleport(back);
        }
    }

    /**
     * Show the lobby status on the action bar.
     *
     * @param seconds countdown seconds, -1 while waiting
     */
    private void lobbyBar(int seconds) {
        // The {need} part differs per player and is filled in the loop below.
        final String line = seconds >= 0
                        ? messages().raw("lobby-count")
                                .replace("{track}", Text.MM.escapeTags(track.name()))
                                .replace("{n}", String.valueOf(members.size()))
                                .replace("{seconds}", String.valueOf(seconds))
                        : messages().raw("lobby-wait")
                                .replace("{track}", Text.MM.escapeTags(track.name()))
                                .replace("{n}", String.valueOf(members.size()));
        for (final Racer r : members.values()) {
            final Player p = r.player();
            if (p == null) continue;
            final String need = p.hasPermission("gokarts.start")
                    ? messages().raw("lobby-op")
                    : !settings().autoStart
                    ? messages().raw("lobby-staff")
                    : messages()
                            .raw("lobby-need")
                            .replace(
                                    "{more}",
                                    String.valueOf(Math.max(0, settings().minPlayers - members.size())));
            Text.actionBar(p, Text.mm(line.replace("{need}", need)));
        }
    }

    private void tickGrid() {
        final int t = phaseTicks;
        // A beep on each light
        if (t == LIGHT_1 || t == LIGHT_2 || t == LIGHT_3) {
            for (final Racer r : order) {
                final Player p = r.player();
                if (p != null) {
                    content().sound(p, "beep", 1f, 1f, Sound.BLOCK_NOTE_BLOCK_PLING);
                }
            }
        }
        for (final Racer r : order) {
            if (r.isBot()) {
                if (r.kart == null) continue;
                Bots.seat(this, r);
                if (t == GO) {
                    r.kart.setEnabled(true);
                    // Skilled bots sometimes get a rocket start
                    if (ThreadLocalRandom.current().nextDouble() < (r.bot.skill - 0.8) * 2) {
                        plugin.driving().boost(r.kart, settings().rocketStart);
                    }
                    content().vfx("gk_go", r.kart, null);
                }
                continue;
            }
            final Player p = r.player();
            if (p == null || r.kart == null) {
                continue;
            }
            keepSeated(r, p);
            final boolean w =
                    r.kart.input().forward() || r.kart.input().throttle() > 0.1;
            // Throttle on the second light is a jump start
            if (t == LIGHT_2 && w) {
                r.jumped = true;
            }
            if (t == GO) {
                if (r.jumped) {
                    // The jumped kart stays disabled; tickRacing counts frozen down and enables it
                    // when it reaches zero.
                    r.frozen = Race.STUCK_STILL;
                    Text.send(p, messages().component("stalled"));

                    p.getWorld().spawnParticle(Particle.LARGE_SMOKE, r.kart.pointOn(0, 0.6, -0.9), 12, 0.2, 0.1, 0.2, 0.02);
                } else {
                    r.kart.setEnabled(true);
                    if (w) {
                        plugin.driving().boost(r.kart, settings().rocketStart);
                        Text.send(p, messages().component("rocket-start"));
                    }
                }
                content().sound(p, "go", 1f, 1f, Sound.BLOCK_NOTE_BLOCK_BELL);
                content().vfx("gk_go", r.kart, p);
                r.subline("", 0);
            }
        }
        if (t >= GO) {
            phase = Phase.RACING;
            phaseTicks = 0;
            clock = 0;
        }
    }

    private void tickRacing() {
        clock++;
        if (feedTicks > 0) feedTicks--;
        final List<Track.Checkpoint> gates = track.checkpoints();
        // Iterates a copy so changes to the order during the pass do not break the loop.
        for (final Racer r : new ArrayList<>(order)) {
            final Player p = r.player();
            if (p == null && !r.isBot()) {
                continue;
            }
            if (r.kart == null || !r.kart.isValid()) {
                // The kart is gone: put down a new one
                respawn(r);
                continue;
            }
            if (r.isBot()) {
                Bots.seat(this, r);
            } else {
                keepSeated(r, p);
            }
            // Count the ticks spent nearly still
            r.stillTicks = Math.abs(r.kart.groundSpeed()) < 1.0 ? r.stillTicks + 1 : 0;
            // frozen is only decremented while positive; a finisher stays parked when it hits
            // zero.
            if (r.frozen > 0 && --r.frozen == 0 && !r.finished) r.kart.setEnabled(true);
            if (r.isBot() && !r.finished) Bots.drive(this, r, line);
            // Runs for finishers too, and with a null player for bots.
            plugin.driving().tick(r.kart, p, false);
            if (r.finished) continue;
            // askRespawn sets 20 ticks; the kart is put down when it reaches zero.
            if (r.respawnIn > 0) {
                // Waiting for the respawn
                if (--r.respawnIn == 0) respawn(r);
                continue;
            }

            final Location at = r.kart.location();
            // Only the expected next gate counts, so cutting past gates never advances a racer.
            final Track.Checkpoint gate = gates.get(r.next);
            if (gate.contains(at)) {
                passGate(r, p);
            }

            wrongWay(r, gate, at);
            // Fallen, submerged or stuck: respawn
            if (at.getY() < track.floor()
                    || r.kart.submersion() > 0.4
                    || clock - r.lastGateTick > stuckAllowance(r, gates)) {
                askRespawn(r);
            }
        }
        items.tick();
        rank();
        // End once everyone is home, or on a timeout
        if (!order.isEmpty()
                && order.stream().allMatch(r1 -> r1.finished)
                && clock - lastFinishTick() > 40) {
            end(false);
        } else if (firstFinish >= 0 && clock - firstFinish > settings().finishTimeout * 20L) {
            broadcast(messages().component("timeout"));
            end(false);
        } else if (clock > settings().maxSeconds * 20L) {
            broadcast(messages().component("timeout"));
            end(false);
        }
    }

    /**
     * Ticks a driver is allowed without crossing a gate: the base allowance plus
     * time for the distance between the last gate and the next.
     */
    private long stuckAllowance(final Racer r, final List<Track.Checkpoint> gates) {
        final Track.Checkpoint from = gates.get(r.last);
        final Track.Checkpoint to = gates.get(r.next);
        final double gap = Math.hypot(to.x() - from.x(), to.z() - from.z());
        // Allows travel at 5 blocks per second: a 50 block gap adds 50 / 5 * 20 = 200 ticks to
        // stuckTicks.
        return settings().stuckTicks + Math.round(gap / 5.0 * 20);
    }

    private long lastFinishTick() {
        return lastFinish;
    }

    /**
     * Put a driver who is out of their kart back into it.
     */
    private void keepSeated(final Racer r, final Player p) {
        if (r.kart == null || !r.kart.isValid()) {
            return;
        }
        if (r.kart.seatOf(p).isPresent()) {
            return;
        }
        // Only within the kart's world
        if (p.getWorld().equals(r.kart.location().getWorld())) {
            r.kart.seat(p);
            r.kart.holdOccupant(p, true);
        }
    }

    private void passGate(final Racer r, final Player p) {
        final int n = track.checkpoints().size();
        r.last = r.next;
        r.lastGateTick = clock;
        // Gate 0 is the start and finish line; racers start with gate 1 next, so crossing gate 0
        // completes a lap.
        if (r.next == 0) {
            final long lapTicks = clock - r.lapStartTick;
            if (r.bestLap < 0 || lapTicks < r.bestLap) r.bestLap = lapTicks;
            // Fastest lap of the whole race
            if (fastestLap < 0 || lapTicks < fastestLap) {
                fastestLap = lapTicks;
                fastestName = r.name;
            }
            // Worked out before lap++; the first lap is never called a personal best since any
            // time would be one.
            final boolean personalBest = r.bestLap == lapTicks && r.lap > 1;
            r.lap++;
            r.lapStartTick = clock;
            // With 3 laps the third crossing of gate 0 makes lap 4 and finishes the racer.
            if (r.lap > laps) {
                finish(r, p);
            } else {
                if (p != null) content().sound(p, "lap", 1f, 1f, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
                content().vfx("gk_lap", r.kart, p);
                if (r.lap == laps) r.banner("banner_final", 50);
                else if (personalBest) {
                    r.banner("banner_best", 40);
                } else {
                    r.banner("banner_lap", 30);
                }
            }
        }
        // next advances even for a finisher, keeping last and next one gate apart.
        r.next = (r.next + 1) % n;
    }

    /**
     * Mark a racer as finished and celebrate it.
     */
    private void finish(final Racer r, final Player p) {
        r.finished = true;
        // Places are handed out in finishing order, starting at 1.
        r.place = ++finishers;
        r.finishTicks = clock;
        // Feeds the 40 tick wait before the race ends.
        lastFinish = clock;
        if (firstFinish < 0) {
            firstFinish = clock;
            broadcast(messages().component("winner", "name", r.name, "track", track.name(), "time", Text.raceClock(clock)));
        } else {
            broadcast(
                    messages().component("finished", "name", r.name, "place", Hud.ordinal(r.place), "time", Text.raceClock(clock)));
        }
        // Parked so a finisher does not keep driving
        r.kart.setEnabled(false);
        if (r.isBot()) {
            r.kart.drive(null);
        }
        r.item = null;
        r.roulette = 0;
        if (p != null) content().sound(p, "finish", 1f, 1f, Sound.UI_TOAST_CHALLENGE_COMPLETE);
        // Confetti for the kart, the victory dress for the pilot
        content().vfx("gk_confetti", r.kart, p);
        if (p != null) r.kart.dress(p, "gokarts_" + r.colour.id() + "_victory");
        feed(messages().plain("feed-finish", "name", r.name, "place", Hud.ordinal(r.place)));
        r.banner("banner_finish", 80);
        r.subline(messages().plain("hud-finished-place", "place", Hud.ordinal(r.place)), 400);

        r.kart.location()
                .getWorld()
                .spawnParticle(Particle.FIREWORK, r.kart.pointOn(0, 1.2, 0), 40, 0.6, 0.6, 0.6, 0.08);
    }

    // ---- Item key: use it, scrap it or concede ------------------------------------

    /**
     * The drop key: scraps a held item, or asks for a respawn when off road or stuck.
     */
    void dropKey(final Racer r) {
        if (r.finished || phase != Phase.RACING) {
            return;
        }
        // An item still rolling (roulette above 0) is neither scrapped nor a reason to respawn.
        if (r.item != null && r.roulette == 0) {
            scrap(r);
        } else if (r.roulette <= 0 && r.kart != null && r.kart.isValid()) {
            // The block under the kart
            final Material under =
                    r.kart.location().subtract(0, 0.2, 0).getBlock().getType();
            // Off road or stuck: respawn
            if (settings().offroad.contains(under) || r.stillTicks >= Race.STUCK_STILL) {
                askRespawn(r);
            } else {
                r.subline(messages().plain("hud-on-track"), 40);
            }
        }
    }

    /** Scrap the held item. */
    void scrap(final Racer r) {
        r.item = null;
        r.itemUses = 0;
        r.overdriveUntil = 0;
        showItem(r);
        r.subline(messages().plain("hud-scrapped"), 30);
        final Player p = r.player();
        if (p != null) {
            p.playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.7f, 1.3f);
        }
    }

    void askRespawn(final Racer r) {
        // A countdown already running is not restarted by a second request.
        if (r.finished || r.respawnIn > 0 || phase != Phase.RACING) {
            return;
        }
        r.respawnIn = 20;
        r.subline(messages().plain("hud-respawning"), 30);
        if (r.kart != null && r.kart.isValid()) {
            // parked until the respawn
            r.kart.setEnabled(false);
        }
    }

    /** Re-park the kart on the gate it last crossed, facing the one to come. */
    void respawn(final Racer r) {
        final Player p = r.player();
        if (p == null && !r.isBot()) {
            return;
        }

        final List<Track.Checkpoint> gates = track.checkpoints();
        final Track.Checkpoint from = gates.get(r.last);
        // Faces the gate after the last one crossed, which is the racer's next gate.
        final Track.Checkpoint to = gates.get((r.last + 1) % gates.size());

        final Location at = onGround(from.at(track.world()));
        final Vector dir = new Vector(to.x() - from.x(), 0, to.z() - from.z());
        // A zero vector would give no direction, so the spawn yaw is kept when two gates share x
        // and z.
        if (dir.lengthSquared() > 1.0E-6) {
            at.setDirection(dir);
        }
        at.setPitch(0f);

        dropKart(r);
        final Optional<Vehicle> made =
                content().engine().vehicles().spawn(at, Content.id(r.colour.vehicle()));
        // The old kart is already gone; with no kart the racing loop calls respawn again on the
        // next tick.
        if (made.isEmpty()) {
            return;
        }
        final Vehicle v = made.get();
        v.setEnabled(false); // parked until the respawn lands
        r.kart = v;
        if (r.isBot()) {
            r.bot.reset();
            v.drive(Bots.NOTHING);
            Bots.seat(this, r);
        } else {
            p.teleport(at);
            v.seat(p);
            v.holdOccupant(p, true);
        }
        // 20 ticks parked, then the racing loop enables the kart.
        r.frozen = 20; // parked until the respawn lands
        r.lastGateTick = clock; // respawn is not a driver being stuck
        // Clears the wrong-way history so the new spot is not compared with the old one.
        r.lastGap = Double.NaN;
        r.lastGapGate = -1;
        r.wrongTicks = 0;
        r.subline(messages().plain("hud-respawning"), 20);

        at.getWorld().spawnParticle(Particle.CLOUD, at.clone().add(0, 0.6, 0), 20, 0.5, 0.3, 0.5, 0.02);
        content().vfx("gk_respawn", v, p);
        if (p != null) {
            Text.send(p, messages().component("respawned"));
        }
    }

    /** Drop the spot onto the first solid block near it, if there is one. */
    static Location onGround(final Location at) {
        if (at.getWorld() == null) {
            return at;
        }
        final int bx = at.getBlockX();
        final int bz = at.getBlockZ();
        // Scans from 1.5 above to 2 below the spot: at y 64.3 that is blocks 65 down to 62.
        for (int y = (int) Math.floor(at.getY() + 1.5); y >= (int) Math.floor(at.getY() - 2); y--) {
            final Block b = at.getWorld().getBlockAt(bx, y, bz);
            if (b.getType().isSolid()) {
                final Location out = at.clone();
                // Uses the top of the block's bounding box so slabs and other partial blocks are
                // stood on, not sunk into.
                out.setY(b.getBoundingBox().getMaxY() + 0.02);
                return out;
            }
        }
        return at;
    }

    /** Eject everyone and remove the kart. */
    private void dropKart(final Racer r) {
        if (r.kart == null) return;
        // Driving state is forgotten even when the kart entity is no longer valid.
        plugin.driving().forget(r.kart);
        if (r.kart.isValid()) {
            r.kart.ejectAll();
            r.kart.remove();
        }
        r.kart = null;
    }

    void feed(final String text) {
        feed = text;
        // 70 ticks is 3.5 seconds at 20 ticks per second.
        feedTicks = 70;
    }

    // ---- Wrong way ----------------------------------------------------------------

    /** Show the wrong-way banner when the next gate keeps getting farther away. */
    private void wrongWay(final Racer r, final Track.Checkpoint gate, final Location at) {
        // Sampled once a second, and only against the same gate; a new gate resets the count.
        if (clock % 20 != 0) return;
        final double gap = gate.distance(at);
        final boolean same = r.lastGapGate == r.next;
        final boolean away = same && !Double.isNaN(r.lastGap) && gap > r.lastGap + 3 && r.kart.groundSpeed() > 3;
        r.lastGap    = gap;
        r.lastGapGate = r.next;
        r.wrongTicks = away ? r.wrongTicks + 20 : 0;
        // wrongTicks grows by 20 per sample, so two samples in a row moving away more than 3
        // blocks at speed above 3 show the banner.
        if (r.wrongTicks >= 40) r.banner("banner_wrong", 22);
    }

    /** Keep {@link Racer#position} current. */
    private void rank() {
        final int n = track.checkpoints().size();
        // Booleans sort false before true, so finishers come first; unfinished racers all score 0
        // on place, and progress is negated so the most advanced sort first.
        order.sort(Comparator.comparing((Racer r) -> !r.finished) // finishers ahead of drivers
                        .thenComparingInt(r -> r.finished ? r.place : 0) // and in the order they finished
                        .thenComparingInt(r -> -progress(r, n)) // most advanced first, laps included
                        .thenComparingDouble(r -> r.kart == null
                        ? Double.MAX_VALUE
                :
                        track.checkpoints().get(r.next).distance(r.kart.location())) // ties on the next gate are closest first
                );
        for (int i = 0; i < order.size(); i++) {
            order.get(i).position = i + 1;
        }
    }

    private static int progress(final Racer r, final int n) {
        // Progress grows by one per gate passed, counting the finish gate as the last of its lap:
        // with 5 gates, lap 2 gives next 4 → 9, next 0 → 10, then after crossing gate 0 lap 3 next
        // 1 → 11.
        final int passed = r.next == 0 ? n : r.next;
        return (r.lap - 1) * n + passed;
    }

    // ---- Results ---------------------------------------------------------------------

    /** Race over: finish order first, DNFs after by position, records, open results. */
    void end(final boolean stopped) {
        if (phase != Phase.RACING && phase != Phase.GRID) {
            return;
        }

        if (stopped) {
            broadcast(messages().component("stopped"));
        }

        rank();
        final List<Racer> all = new ArrayList<>(order);
        all.addAll(departed); // finishers who left
        // Finishers by place, including those who left, then everyone else in running order.
        final List<Racer> home = new ArrayList<>(all.stream().filter(r1 -> r1.finished).toList());
        home.sort(Comparator.comparingInt(r1 -> r1.place));
        final List<Racer> ranked = new ArrayList<>(home);
        for (final Racer r : all)
            if (!r.finished) ranked.add(r);

        final List<Result> results = new ArrayList<>();
        int place = 0;
        for (final Racer r : ranked) {
            place++;
            results.add(new Result(
                    r.id,
                    r.name,
                    r.colour,
                    r.finished ? r.place : place,
                    r.finished ? r.finishTicks : -1,
                    r.bestLap,
                    !r.finished,
                    r.isBot()));
        }
        lastResults = List.copyOf(results);

        String recordName = null;
        long recordLap = -1;
        // Departed finishers count for the record; bots and racers without a completed lap never
        // do.
        for (final Racer r : all) {
            // bots do not set records, human fastest only
            if (r.isBot() || r.bestLap < 0) continue;
            if (recordLap < 0 || r.bestLap < recordLap) {
                recordLap = r.bestLap;
                recordName = r.name;
            }
        }

        final List<Result> humans = results.stream().filter(x -> !x.bot()).toList();
        if (fastestName != null && !stopped)
            broadcast(messages().component("fastest-lap", "name", fastestName, "time", Text.raceClock(fastestLap)));

        items.clear();
        for (final Racer r : order) {
            if (r.kart != null && r.kart.isValid()) r.kart.setEnabled(false);
            final Player p = r.player();
            if (p != null) hud.leave(p);
        }
        for (final Racer b : bots) {
            // Stop the bot drivers
            if (b.kart != null && b.kart.isValid()) b.kart.drive(null);
        }
        // Read before record() so the broadcast compares against the record as it stood.
        final Records.Entry lapBefore = plugin.records().lap(track.id());
        if (!stopped) plugin.records().record(track, humans, recordName, recordLap);

        manager.finished(this);
        if (recordName != null && !stopped && (lapBefore == null || recordLap < lapBefore.ticks())) {
            broadcast(messages().component("record", "name", recordName, "time", Text.raceClock(recordLap)));
        }

        phase = Phase.RESULTS;
        phaseTicks = 0;

        for (final Racer r : members.values()) {
            final Player p = r.player();

            if (p != null) plugin.results().open(p, this);
        }
    }

    /** Back to the lobby, ready for another round. */
    private void backToLobby() {
        // Bots go first so the loop below only walks players.
        dropBots();
        for (final Racer r : new ArrayList<>(members.values())) {
            dropKart(r);
            final Player p = r.player();

            if (p == null) {
                continue;
            }

            p.getInventory().clear();
            p.teleport(track.lobby());
        }
        resetRace();
        phase = Phase.WAITING;
        phaseTicks = 0;
        forced = false;
    }

    /** Stop the race: score it when it is on, close it otherwise. */
    void stop() {
        if (phase != Phase.GRID && phase != Phase.RACING) {
            // nothing happened, there is nothing to score
            close();
            return;
        }
        end(true);
    }

    /** Eject everyone and forget the race. */
    void close() {
        items.clear();
        dropBots();

        for (final Racer r : new ArrayList<>(members.values())) {
            dropKart(r);
            final Player p = r.player();

            if (p != null) {
                Text.send(p, messages().component("race-closed", "track", track.name()));
                hud.leave(p);
                manager.forget(p);
                if (!plugin.snapshots().restore(p)) p.teleport(p.getWorld().getSpawnLocation());
            }
        }
        members.clear();
        reset();
        manager.closed(this);
    }

    /** Is this entity the figure of one of our bots. */
    boolean hasBotFigure(final UUID entity) {

        for (final Racer b : bots) {
            if (b.bot.figure != null && b.bot.figure.equals(entity)) {
                return true;
            }
        }
        return false;
    }

    /** Remove the bots and their karts. */
    private void dropBots() {
        for (final Racer b : bots) {
            dropKart(b);
            Bots.remove(b);
            members.remove(b.id);
        }
        bots.clear();
        // A later start begins without bots unless asked again.
        botsWanted = 0;
    }

    /** Clear the race, keep the track. */
    private void resetRace() {
        order.clear();
        departed.clear();
        finishers = 0;
        firstFinish = -1;
        lastFinish = 0;
        fastestLap = -1;
        fastestName = null;
        clock = 0;
        for (final Racer r : members.values()) {
            r.racing = false;
            r.colour = null;
            r.kart = null;
            r.lap = 0;
            r.next = 0;
            r.last = 0;
            r.bestLap = -1;
            r.finished = false;
            r.place = 0;
            r.position = 0;
            r.item = null;
            r.itemUses = 0;
            r.overdriveUntil = 0;
            r.roulette = 0;
            r.frozen = 0;
            r.respawnIn = 0;
            r.jumped = false;

            r.lastGap = Double.NaN;
            r.lastGapGate = -1;
            r.wrongTicks = 0;
            r.bannerTicks = 0;
            r.sublineTicks = 0;
        }
    }

    private void reset() {
        resetRace();
        phase = Phase.WAITING;
        phaseTicks = 0;
        forced = false;
    }

    void broadcast(final Component c) {
        for (final Racer r : members.values()) {
            final Player p = r.player();

            if (p != null) Text.send(p, c);
        }
    }

    // ---- Items ---------------------------------------------------------------------
    /**
     * Use the held item of this player.
     */
    void useItem(final Player p) {
        useItem(racer(p));
    }

    /**
     * Players and bots both use their items through here.
     */
    void useItem(final Racer r) {
        if (r == null || !r.racing || r.finished || phase != Phase.RACING) {
            return;
        }

        // ignore presses less than 6 ticks apart
        if (plugin.ticks() - r.lastUse < 6) {
            return;
        }

        r.lastUse = plugin.ticks();
        items.use(r);
    }

    /**
     * Give a racing player the item with this key; false when it cannot be given.
     */
    public boolean giveItem(final Player p, final String key) {
        final Item item = Item.parse(key);
        final Racer r = racer(p);

        if (item == null || r == null || !r.racing || r.finished) {
            return false;
        }
        r.item = item;
        r.itemUses = item.uses;
        r.roulette = 0;
        r.overdriveUntil = 0;
        showItem(r);
        return true;
    }

    /**
     * Every item key.
     */
    public static List<String> itemKeys() {
        final List<String> out = new ArrayList<>();

        for (final Item i : Item.values()) {
            out.add(i.key);
        }
        return out;
    }

    /** Paint the held item, or the empty box, into the item slot. */
    void showItem(final Racer r) {
        final Player p = r.player();

        if (p == null) return;
        // The empty box shows while the item is still rolling.
        final String id = r.item == null || r.roulette > 0 ? "no_item" : "held_" + r.item.look;
        final ItemStack stack = content().item(id);
        // Multi-use items show their remaining uses as the stack size, at least 1.
        if (r.item != null && r.item.uses > 1 && r.roulette == 0) stack.setAmount(Math.max(1, r.itemUses));
        p.getInventory().setItem(0, stack);
    }
}
