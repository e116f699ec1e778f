package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.api.CutsceneEndEvent;
import ai.resourcepack.addons.cutscenes.api.CutsceneEvent;
import ai.resourcepack.addons.cutscenes.api.CutsceneMarkerEvent;
import ai.resourcepack.addons.cutscenes.api.CutsceneRun;
import ai.resourcepack.addons.cutscenes.libs.common.scheduler.Tasks;
import ai.resourcepack.addons.cutscenes.text.Placeholders;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.EmoteInfo;
import ai.resourcepack.engine.api.SoundInfo;
import ai.resourcepack.engine.api.VehicleInfo;
import ai.resourcepack.engine.api.VehicleSeat;
import ai.resourcepack.engine.api.VfxOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One playing of a scene for a group of viewers: it saves and stages them, steps the scene once
 * per tick, and puts each one back when they leave or it ends.
 */
public final class Run implements CutsceneRun, Cast.Context {

    private final CutscenesPlugin plugin;
    private final RPEnginePlugin engine;
    private final RunManager manager;
    private final SceneWire.Scene scene;
    private final World world;
    private final Anchor anchor;
    private final Location playedAt;
    private final boolean preview;
    private final Set<String> allowedCommands;

    private final List<Player> viewers = new ArrayList<>();
    /**
     * Each viewer's saved state, from start(), used to put them back.
     */
    private final Map<UUID, Stranded.State> saved = new HashMap<>();
    /**
     * Ticks each viewer has held sneak in a row.
     */
    private final Map<UUID, Integer> sneak = new HashMap<>();
    private final Map<UUID, Integer> joinedAt = new HashMap<>();

    /**
     * In scene order; the first is the fallback when no live camera is found.
     */
    private final Map<String, ItemDisplay> cameras = new LinkedHashMap<>();
    private final Map<String, Cast.Member> members = new LinkedHashMap<>();

    private final Map<String, ActorClock.Length> lengthCache = new HashMap<>();
    /** Blocks whose real state we replaced, kept so they can be put back. */
    private final List<Location> blocks = new ArrayList<>();
    /**
     * What each replaced block location is shown as to the viewers, in place of the world's block.
     */
    private final Map<Location, BlockData> shown = new HashMap<>();

    private final Debris debris = new Debris();

    /**
     * Who has asked to skip, for the vote. A set, so one person cannot count
     * twice.
     */
    private final java.util.Set<UUID> votes = new java.util.HashSet<>();
    private int lastVoteCount;
    /** Particle bursts still open (event index, end tick), so they refresh each tick. */
    private final List<int[]> particleBursts = new ArrayList<>();
    /** The events themselves, read by index by the bookkeeping above. */
    private final List<SceneWire.SceneEvent> timedParticles = new ArrayList<>();

    private final List<SceneWire.ScreenItem> screenItems;
    private final Screen screen;

    private final ActorClock.Lengths lengths;

    private Tasks.Handle timer;
    /**
     * Both start at -1: the first step raises tick to 0 and fires everything at tick 0, and the
     * negative processed makes that first step snap every camera into place.
     */
    private int tick = -1;
    /**
     * The last tick whose events have fired.
     */
    private int processed = -1;
    /**
     * A pending jump for the next step; null when there is none.
     */
    private Integer seekTo;
    private boolean paused;
    private long pausedAt;
    private boolean ended;
    /**
     * These flags record what this run changed, so putBack() undoes only that.
     */
    private boolean timeChanged;
    private boolean weatherChanged;
    private boolean musicStarted;
    private boolean dialogShown;

    private SceneWire.Camera live;
    private Sampler.Pose livePose;

    /**
     * True while this run changes its own viewers' mode or target, so the
     * spectator listener leaves them be.
     */
    boolean switching;

    Run(CutscenesPlugin plugin, RunManager manager, SceneWire.Scene scene,
        World world, Location playedAt, boolean preview, Set<String> allowedCommands) {
        this.plugin = plugin;
        this.engine = plugin.engine();
        this.manager = manager;
        this.scene = scene;
        this.world = world;
        // The player's own location, so their own position can be the anchor.
        this.playedAt = playedAt == null ? null : playedAt.clone();
        // Without a played-at position the scene sits at its area's minimum corner; with one it is
        // anchored at the player's position and facing.
        this.anchor = playedAt == null
                ? Anchor.home(scene.area.min)
                : Anchor.at(scene.settings, playedAt.getX(), playedAt.getY(), playedAt.getZ(), playedAt.getYaw());
        this.preview = preview;
        this.allowedCommands = allowedCommands;

        this.screenItems = Sampler.ordered(scene.screen, s -> s.t);
        this.screen = new Screen(this);

        // A scene's own emote wins over the engine's of the same name.
        Map<String, EmoteFiles.Emote> own = manager.ownEmotes();
        this.lengths = new ActorClock.Lengths() {
            @Override public ActorClock.Length emote(String id) {
                // computeIfAbsent stores no null result, so an emote with no known length is
                // looked up again on each call; a known one is looked up once per run.
                return lengthCache.computeIfAbsent(id, k -> {
                    EmoteFiles.Emote e = own.get(k);
                    if (e != null) return new ActorClock.Length(e.length(), e.loop());
                    Optional<EmoteInfo> info = engine.emotes().info(k);
                    return info.map(i -> new ActorClock.Length(i.length(), i.loop())).orElse(null);
                });
            }
        };
    }

    /**
     * Take the given players out of their world, save each one's state, and
     * begin. Saving must succeed for a player to be taken into a scene at all:
     * a player whose state cannot be saved could not be put back.
     */
    boolean start(List<Player> who) {
        for (Player p : who) {
            try {
                // save can throw; a player whose save fails is left where they are and never
                // becomes a viewer.
                saved.put(p.getUniqueId(), plugin.stranded().save(p, scene.id));
                viewers.add(p);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not save " + p.getName()
                        + "'s state, so they are not taken into " + scene.id + ": " + e.getMessage());
                plugin.messages().send(p, "play-state-failed");
            }
        }
        // Nothing has been spawned yet when no one could be saved.
        if (viewers.isEmpty()) return false;

        if (scene.actors != null) {
            for (SceneWire.Actor a : scene.actors) {
                Cast.Member m = a == null ? null : Cast.of(this, a);
                if (m != null) members.put(a.id, m);
            }
        }
        if (scene.cameras != null) {
            for (SceneWire.Camera c : scene.cameras) {
                if (c == null || c.id == null) continue;
                // Each camera starts at its pose at tick 0, or at the centre when it has none.
                Sampler.Pose pose = Sampler.cameraPose(scene, c, 0);
                cameras.put(c.id, Stage.display(plugin, pose == null ? centre() : at(pose), viewers));
            }
        }
        if (cameras.isEmpty()) {
            plugin.getLogger().warning("Scene " + scene.id + " has no camera; "
                    + "its viewers watch from the middle of the area.");
            // A fallback at the centre, so liveDisplay() always has a display to return.
            cameras.put("", Stage.display(plugin, centre(), viewers));
        }
        live = Sampler.liveCamera(scene, 0);
        livePose = Sampler.livePose(scene, 0);

        // Start the viewers where the first shot does.
        Location startAt = livePose == null ? centre() : at(livePose);
        for (Player p : viewers) {
            p.closeInventory();
            hideAround(p);
            // Set only around the target and mode change, and cleared in a finally so an exception
            // cannot leave it set.
            switching = true;
            try {
                if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
                Stage.move(p, startAt);
                p.setGameMode(GameMode.SPECTATOR);
            } finally {
                switching = false;
            }
            joinedAt.put(p.getUniqueId(), 0);
            // Counted once per viewer.
            if (!preview) plugin.stats().started(scene.id);
            // Tell the viewer how to skip the scene.
            if (scene.settings != null && "sneak".equals(scene.settings.skip)) {
                // The vote hint shows only when there is more than one viewer to vote.
                String how = viewers.size() > 1 && "majority".equals(scene.settings.skipMode)
                        ? "skip-hint-vote" : "skip-hint";
                plugin.messages().send(p, how);
            }
            if (preview) plugin.messages().send(p, "preview-start", "scene", scene.id);
        }

        // Frozen time is set once here, and reset on the way out.
        if (scene.settings != null && scene.settings.freezeTime && scene.settings.time != null) {
            for (Player p : viewers) p.setPlayerTime(scene.settings.time, false);
            timeChanged = true;
        }

        // step runs every tick, starting one tick from now.
        timer = Tasks.atTimer(plugin, centre(), this::step, 1L, 1L);
        return true;
    }

    // ---- Stage housekeeping -------------------------------------------------

    /** Hide other players from a viewer, and the viewer from everyone outside the run. */
    void hideAround(Player p) {
        // hideOthers counts as on when the scene has no settings.
        boolean others = scene.settings == null || scene.settings.hideOthers;
        for (Player o : Bukkit.getOnlinePlayers()) {
            if (o.equals(p)) continue;
            // Outsiders never see the viewer. The viewer never sees fellow viewers, and sees
            // outsiders only when hideOthers is off.
            if (!viewers.contains(o)) o.hidePlayer(plugin, p);
            if (!others && !viewers.contains(o)) continue;
            p.hidePlayer(plugin, o);
        }
    }

    /** Make the other viewers invisible to a player who has just arrived. */
    void hideFromNewcomer(Player o) {
        boolean others = scene.settings == null || scene.settings.hideOthers;
        for (Player p : viewers) {
            o.hidePlayer(plugin, p);
            // The newcomer never sees the viewers; the viewers stop seeing the newcomer only under
            // hideOthers.
            if (others) p.hidePlayer(plugin, o);
        }
    }

    /** The middle of the area. */
    private Location centre() {
        int[] min = scene.area.min, max = scene.area.max;
        // Half the area's size on each axis, counting both ends: an area from 0 to 9 gives 5.0.
        return at(new double[]{(max[0] - min[0] + 1) / 2.0, (max[1] - min[1] + 1) / 2.0,
                (max[2] - min[2] + 1) / 2.0}, 0, 0);
    }

    // ---- The clock --------------------------------------------------------

    private void step() {
        if (ended) return;

        viewers.removeIf(p -> !p.isOnline());
        if (viewers.isEmpty()) {
            end(CutsceneEndEvent.Cause.QUIT);
            return;
        }

        // A seek (a marker, a skip, a branch) makes the tick jump somewhere.
        boolean jumped = false;
        if (seekTo != null) {
            // A seek asked for through seek() or jump() takes effect here, on the next step, not
            // when it is asked for.
            tick = seekTo;
            // Make the next line process exactly the new tick, and nothing
            // between the two: a seek is a jump, not a run through.
            processed = tick - 1;
            seekTo = null;
            jumped = true;
        } else if (paused) {
            // Clearing the pause does not advance this step; the next step does.
            if (dialogDone()) paused = false;
        } else {
            tick++;
        }

        // With a length of 200 the last tick played is 199; reaching 200 finishes the run.
        if (tick >= scene.length) {
            end(CutsceneEndEvent.Cause.FINISHED);
            return;
        }

        // Only ticks not yet processed fire; after a seek that is the new tick alone.
        boolean moved = tick != processed;
        if (moved) fireBetween(processed, tick);
        // A fired event can end the run, for instance a listener of CutsceneEvent or
        // CutsceneMarkerEvent calling stop().
        if (ended) return;

        if (moved || jumped) {
            for (Cast.Member m : members.values()) {
                try {
                    m.update(tick, jumped);
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Actor " + m.actor.id + " in " + scene.id + ": " + e);
                    // The member is flagged and the others still update; one failing actor does
                    // not stop the scene.
                    m.failed = true;
                }
            }
            particles();
        }
        debris.tick(tick);
        // Cameras snap on a jump and on the very first step, and otherwise ease.
        moveCameras(tick, jumped || processed < 0);
        attach();
        // When the settings allow it, sneaking skips the scene.
        skips();
        // A skip can end the run, after which nothing may touch the stage.
        if (ended) return;
        screen.tick(tick);
        processed = tick;
    }

    /**
     * Fire everything scheduled after the last processed tick, up to and
     * including this one.
     */
    private void fireBetween(int from, int to) {
        for (SceneWire.SceneEvent e : Sampler.ordered(scene.events, x -> x.t)) {
            if (e.t > from && e.t <= to) event(e);
        }
        for (SceneWire.ScreenItem s : screenItems) {
            if (s.t <= from || s.t > to) continue;
            screen.fire(s, to);
        }
        // Each actor's clips are fired at their own ticks.
        if (scene.actors != null) {
            for (SceneWire.Actor a : scene.actors) {
                if (a == null || a.clips == null) continue;
                for (SceneWire.Clip c : a.clips) {
                    if (c == null || c.t <= from || c.t > to) continue;
                    actorMoment(a, c);
                }
            }
        }
        // Markers reached are announced as events.
        for (SceneWire.Marker m : Sampler.ordered(scene.markers, x -> x.t)) {
            if (m.t > from && m.t <= to && m.name != null) {
                Bukkit.getPluginManager().callEvent(new CutsceneMarkerEvent(this, m.name));
            }
        }
    }

    private void moveCameras(int t, boolean snap) {
        SceneWire.Camera now = Sampler.liveCamera(scene, t);
        // Compared by identity: a different Camera object from the sampler counts as a cut.
        boolean changed = now != live;
        live = now;
        livePose = Sampler.livePose(scene, t);

        if (scene.cameras == null) return;
        for (SceneWire.Camera c : scene.cameras) {
            ItemDisplay d = c == null ? null : cameras.get(c.id);
            if (d == null || !d.isValid()) continue;
            // The live camera uses the live pose when there is one.
            Sampler.Pose pose = c == now && livePose != null ? livePose : Sampler.cameraPose(scene, c, t);
            if (pose == null) continue;
            boolean jump = snap || (c == now && changed);
            if (jump) Stage.glide(d, 0); // a cut teleports, a drift eases
            Stage.move(d, at(pose));
            if (jump) Stage.glide(d, 2); // and from the next tick it eases again
        }
    }

    /** The live camera's display, or the first one. */
    private ItemDisplay liveDisplay() {
        ItemDisplay d = live == null ? null : cameras.get(live.id);
        // Never empty once start() has run, since a fallback camera is added when the scene has
        // none.
        return d != null ? d : cameras.values().iterator().next();
    }

    /** Keep every viewer in spectator mode, attached to the live camera. */
    private void attach() {
        ItemDisplay cam = liveDisplay();
        for (Player p : viewers) {
            // Ticks since the viewer joined.
            int since = joinedAt.merge(p.getUniqueId(), 1, Integer::sum);
            switching = true;
            try {
                if (p.getGameMode() != GameMode.SPECTATOR) p.setGameMode(GameMode.SPECTATOR);
                // Released twice early on, so the attachment is made afresh.
                if (since == 3 || since == 10) p.setSpectatorTarget(null);
                if (p.getSpectatorTarget() != cam) p.setSpectatorTarget(cam);
            } catch (RuntimeException ignored) {
                // The next step tries again.
            } finally {
                switching = false;
            }
        }
    }

    // ---- Skipping ----------------------------------------------------------

    private String skipMode() {
        String m = scene.settings == null ? null : scene.settings.skipMode;
        // Any other value, null included, means each viewer skips for themselves.
        return "anyone".equals(m) || "majority".equals(m) ? m : "self";
    }

    private boolean skippable() {
        return scene.settings != null && "sneak".equals(scene.settings.skip);
    }

    /** How many ticks of sneaking count as asking to skip. */
    private static final int SKIP_HOLD = 20;

    /** Has enough of the audience asked, under the skip mode in force? */
    private void skips() {
        if (!skippable()) return;
        String mode = skipMode();
        int holding = 0;
        // A copy, because leave() removes the player from viewers during the loop.
        for (Player p : List.copyOf(viewers)) {
            if (p.isSneaking()) {
                // Counts ticks of sneaking in a row; a tick without sneaking clears it below. At
                // 20 ticks a second, one second of holding sneak reaches SKIP_HOLD.
                int held = sneak.merge(p.getUniqueId(), 1, Integer::sum);
                if (held < SKIP_HOLD) continue;
                if (mode.equals("self")) {
                    // On their own: this player is done, the others are not.
                    leave(p, CutsceneEndEvent.Cause.SKIPPED);
                    if (ended) return;
                    continue;
                }
                if (mode.equals("anyone")) {
                    end(CutsceneEndEvent.Cause.SKIPPED);
                    return;
                }
                // A player who keeps holding past SKIP_HOLD counts again on every tick, not only
                // the first.
                holding++;
                continue;
            }
            sneak.remove(p.getUniqueId());
            // Under a vote, an earlier request still counts.
            if (mode.equals("majority") && votes.contains(p.getUniqueId())) holding++;
        }
        if (mode.equals("majority")) countVotes(holding);
    }

    /** A vote ends it when most of the viewers want it to end. */
    private void countVotes(int wanting) {
        // A strict majority: 2 viewers need 2, 3 need 2, 4 need 3, 5 need 3.
        int need = viewers.size() / 2 + 1;
        if (wanting >= need) {
            end(CutsceneEndEvent.Cause.SKIPPED);
            return;
        }
        // Only a change in the count is announced, so viewers are not messaged on every tick.
        if (wanting == lastVoteCount) return;
        lastVoteCount = wanting;
        // A count falling to zero is recorded but not announced.
        if (wanting <= 0) return;
        // Say so, so nobody is left wondering whether their sneaking counts.
        for (Player p : viewers) {
            plugin.messages().send(p, "skip-vote",
                    "count", String.valueOf(wanting), "need", String.valueOf(need));
        }
    }

    /** A viewer asks to skip, under the scene's skip mode. */
    @Override
    public boolean requestSkip(Player p) {
        if (!viewers.contains(p)) return false;
        switch (skipMode()) {
            case "anyone" -> end(CutsceneEndEvent.Cause.SKIPPED);
            case "majority" -> {
                // With one viewer there is no one to vote with; leaving ends the run as the last
                // viewer goes.
                if (viewers.size() <= 1) {
                    leave(p, CutsceneEndEvent.Cause.SKIPPED);
                } else {
                    votes.add(p.getUniqueId());
                    int wanting = 0;
                    for (Player v : viewers) {
                        // Counts explicit requests and viewers holding sneak long enough, the same
                        // two things skips() counts.
                        if (votes.contains(v.getUniqueId())
                                || sneak.getOrDefault(v.getUniqueId(), 0) >= SKIP_HOLD) wanting++;
                    }
                    countVotes(wanting);
                }
            }
            default -> leave(p, CutsceneEndEvent.Cause.SKIPPED);
        }
        return true;
    }

    // ---- Dialogue ---------------------------------------------------------

    private boolean dialogDone() {
        // A stuck dialog must not be able to hold a scene still forever.
        if (System.currentTimeMillis() - pausedAt > plugin.settings().dialogPauseSeconds() * 1000L) {
            return true;
        }
        // A dialog needs a moment to reach the client; until then it may not
        // show as open yet.
        if (System.currentTimeMillis() - pausedAt < 500L) return false;
        for (Player p : viewers) {
            if (engine.dialogs().showing(p).isPresent()) return false;
        }
        return true;
    }

    void pauseForDialog() {
        paused = true;
        pausedAt = System.currentTimeMillis();
        // Remembered so putBack() closes a dialog still open on a leaving player.
        dialogShown = true;
    }

    // ---- Events -----------------------------------------------------------

    private void event(SceneWire.SceneEvent e) {
        if (e.kind == null) return;
        double vol = e.volume != null ? e.volume : 1;
        double pitch = e.pitch != null ? e.pitch : 1;
        // A position needs at least three numbers; without one at is null, and the events that
        // need a place do nothing.
        Location at = e.pos != null && e.pos.length >= 3
                ? at(e.pos, e.yaw == null ? 0 : e.yaw, 0) : null;

        switch (e.kind) {
            case "sound" -> {
                if (e.id != null) playSound(e.id, at, vol, pitch);
            }
            case "music" -> ContentId.parse(e.id == null ? "" : e.id).ifPresent(id -> {
                // |= keeps it true once any viewer got music, so putBack() stops music for every
                // viewer.
                for (Player p : viewers) musicStarted |= engine.music().play(p, id);
            });
            case "vfx" -> {
                if (at != null) vfx(e.id, at, viewers, null);
            }
            case "particles" -> {
                if (at == null) return;
                burst(e.id, at, e.count, e.spread, e.speed);
                // A length above one means the emitter runs for that long, so
                // it needs a burst at each of those ticks.
                if (e.length != null && e.length > 1 && !timedParticles.contains(e)) {
                    timedParticles.add(e);
                    // Stored as {index into timedParticles, first tick past the emitter}; the end
                    // is exclusive.
                    particleBursts.add(new int[]{timedParticles.size() - 1, e.t + e.length});
                }
            }
            case "block" -> {
                if (at == null || e.value == null) return;
                BlockData data;
                try {
                    data = Bukkit.createBlockData(e.value);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Scene " + scene.id
                            + ": '" + e.value + "' is not block data.");
                    return;
                }
                show(at.getBlock().getLocation(), data);
            }
            case "command" -> command(e.text);
            case "event" -> {
                if (e.text != null) {
                    Bukkit.getPluginManager().callEvent(new CutsceneEvent(this, e.text));
                }
            }
            case "time" -> {
                try {
                    long time = Long.parseLong(e.value == null ? "" : e.value.trim());
                    // floorMod keeps the time within one day and non-negative: 30000 gives 6000
                    // and -1000 gives 23000. With relative false the viewer's clock is fixed, not
                    // offset.
                    for (Player p : viewers) p.setPlayerTime(Math.floorMod(time, 24000L), false);
                    timeChanged = true;
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning("Scene " + scene.id
                            + ": time '" + e.value + "' is not a number.");
                }
            }
            case "weather" -> {
                // Anything but "clear", in any case and null included, gives rain.
                org.bukkit.WeatherType w = "clear".equalsIgnoreCase(e.value)
                        ? org.bukkit.WeatherType.CLEAR : org.bukkit.WeatherType.DOWNFALL;
                for (Player p : viewers) p.setPlayerWeather(w);
                weatherChanged = true;
            }
            case "branch" -> branch(e);
            case "effect" -> effect(e);
            case "explosion" -> {
                if (at != null) explosion(e, at);
            }
            case "open" -> {
                if (at != null) open(e, at);
            }
            default -> {}
        }
    }

    /**
     * Run a command as the console. With {@code {player}} or a {@code %}
     * placeholder it runs once per viewer, filled in for each; without, it
     * runs once.
     */
    private void command(String text) {
        if (text == null || text.isBlank()) return;
        String c = text.startsWith("/") ? text.substring(1) : text;
        // Without a list to check against there is nothing to check.
        if (allowedCommands != null && !allowedCommands.contains(text)) {
            for (Player p : viewers) plugin.messages().send(p, "preview-command-skipped", "command", c);
            return;
        }
        // No placeholder means one console command; otherwise one per viewer, each filled in for
        // that viewer.
        if (!c.contains("{player}") && c.indexOf('%') < 0) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c);
            return;
        }
        // A copy, so a command that changes the viewers cannot disturb the loop.
        for (Player p : List.copyOf(viewers)) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), Placeholders.fill(engine, p, c));
        }
    }

    /**
     * Decide by the first viewer: the branch is made once, for everyone
     * watching.
     */
    private void branch(SceneWire.SceneEvent e) {
        if (viewers.isEmpty()) return;
        // The first viewer's facts decide for all of them.
        boolean holds = Condition.test(e.condition, facts(viewers.get(0)));
        String marker = holds ? e.then : e.orElse;
        if (marker == null || marker.isBlank()) return;
        SceneWire.Marker target = marker(marker);
        if (target == null) {
            plugin.getLogger().warning("Scene " + scene.id
                    + ": a branch names the marker '" + marker + "', which it does not have.");
            return;
        }
        // Landing on the branch itself would fire it again and loop forever.
        if (target.t == e.t) {
            plugin.getLogger().warning("Scene " + scene.id
                    + ": the branch at tick " + e.t + " jumps to its own tick; ignored.");
            return;
        }
        // jump() only sets a seek for the next step, so the rest of this tick's events still fire.
        jump(marker);
    }

    private SceneWire.Marker marker(String name) {
        if (scene.markers == null) return null;
        for (SceneWire.Marker m : scene.markers) {
            // Names match without case; the first marker with the name wins.
            if (m != null && name.equalsIgnoreCase(m.name)) return m;
        }
        return null;
    }

    /** Facts about a player, for branch conditions. */
    Condition.Facts facts(Player p) {
        return new Condition.Facts() {
            @Override public boolean has(String kind, String arg) {
                return switch (kind) {
                    case "perm" -> p.hasPermission(arg);
                    case "tag" -> p.getScoreboardTags().contains(arg);
                    case "seen" -> plugin.stats().watched(p.getUniqueId(), arg);
                    case "world" -> {
                        // The world the player came from, compared without case.
                        Stranded.State state = saved.get(p.getUniqueId());
                        Location was = state == null ? null : Stranded.location(state);
                        World w = was == null || was.getWorld() == null ? p.getWorld() : was.getWorld();
                        yield w.getName().equalsIgnoreCase(arg);
                    }
                    case "holding" -> holds(p, arg);
                    default -> false;
                };
            }

            @Override public String fill(String text) {
                return Placeholders.fill(engine, p, text);
            }
        };
    }

    /** A held item, by engine id when one names it, otherwise by material. */
    private boolean holds(Player p, String id) {
        ItemStack stack = p.getInventory().getItemInMainHand();
        if (stack == null || stack.getType().isAir()) return false;
        String want = id.trim().toLowerCase(java.util.Locale.ROOT);
        Optional<ContentId> content = engine.items().idOf(stack);
        // Engine ids match without case; a material matches with or without its namespace, so
        // "stone" and "minecraft:stone" both do.
        if (content.isPresent() && content.get().toString().equalsIgnoreCase(want)) return true;
        String key = stack.getType().getKey().toString();
        return key.equals(want) || key.equals("minecraft:" + want);
    }

    private void effect(SceneWire.SceneEvent e) {
        if (e.id == null || e.id.isBlank()) return;
        // Lowercased because namespaced keys are lower case; a text that is no valid key gives
        // null and the warning below.
        org.bukkit.NamespacedKey key = org.bukkit.NamespacedKey.fromString(
                e.id.trim().toLowerCase(java.util.Locale.ROOT));
        org.bukkit.potion.PotionEffectType type = key == null ? null
                : org.bukkit.Registry.EFFECT.get(key);
        if (type == null) {
            plugin.getLogger().warning("Scene " + scene.id + ": '" + e.id + "' is not a potion effect.");
            return;
        }
        // Particles off and no icon: the effect is for how the scene looks,
        // and a potion's own icon and swirl are not part of it.
        int length = e.length != null && e.length > 0 ? e.length : 100;
        int amplifier = Math.max(0, Math.min(255, (e.level != null ? e.level : 1) - 1));
        for (Player p : viewers) {
            p.addPotionEffect(new org.bukkit.potion.PotionEffect(
                    type, length, amplifier, false, false, false));
        }
    }

    private void explosion(SceneWire.SceneEvent e, Location at) {
        // This is an event for looking like something happened, not for
        // doing anything to the world: it sets no fire and hurts nothing.
        double radius = Math.max(0.5, Math.min(6.0, e.spread != null ? e.spread : 3.0));
        float volume = (float) (e.volume != null ? e.volume : 4.0);
        float pitch = (float) (e.pitch != null ? e.pitch : 1.0);

        // Current particle names first, older ones as a fallback.
        Particle big = particle("explosion_emitter");
        if (big == null) big = particle("explosion_huge");
        Particle small = particle("explosion");
        if (small == null) small = particle("explosion_large");
        for (Player p : viewers) {
            p.playSound(at, "minecraft:entity.generic.explode",
                    org.bukkit.SoundCategory.MASTER, volume, pitch);
            if (big != null) p.spawnParticle(big, at, 1, 0, 0, 0, 0);
            if (small != null) {
                // ceil(radius * 3) smaller blasts spread over half the radius: radius 3 gives 9
                // spread by 1.5.
                p.spawnParticle(small, at, (int) Math.ceil(radius * 3), radius / 2, radius / 2, radius / 2, 0);
            }
        }

        if (!e.breaks) return;

        // The blocks in the sphere, as the viewers currently see them. Air,
        // liquids, bedrock and barriers stay.
        List<Block> broken = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            // The cube of side 2r+1 is trimmed to the offsets within radius, compared squared.
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            Block b = at.getWorld().getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
            // Blocks this run already replaced count as shown, so a block shown as air by an
            // earlier blast is not broken twice.
            BlockData seen = shown.get(b.getLocation());
            Material m = seen != null ? seen.getMaterial() : b.getType();
            if (m.isAir() || b.isLiquid() || m == Material.BEDROCK || m == Material.BARRIER) continue;
            broken.add(b);
        }
        if (broken.isEmpty()) return;

        BlockData air = Material.AIR.createBlockData();
        // At most 200 debris pieces, 60 by default; a lifetime of at most 400 ticks, 60 by
        // default.
        int max = e.count != null ? Math.max(0, Math.min(200, e.count)) : 60;
        int life = e.length != null && e.length > 0 ? Math.min(400, e.length) : 60;
        debris.burst(plugin, at, broken, viewers, max, life, tick);
        for (Block b : broken) show(b.getLocation(), air);
    }

    private void open(SceneWire.SceneEvent e, Location at) {
        Block b = at.getBlock();
        // What the stage is showing is what should open, not what the world
        // holds: the two may differ, and the viewer saw the former.
        BlockData now = shown.getOrDefault(b.getLocation(), b.getBlockData());
        if (!(now instanceof Openable o)) {
            // Say so rather than do nothing quietly.
            plugin.getLogger().warning("Scene " + scene.id
                    + ": the open event at tick " + e.t + " is not on a door, trapdoor or gate.");
            return;
        }
        String how = e.value == null ? "toggle" : e.value.toLowerCase(java.util.Locale.ROOT);
        // "open" and "close" force the state; any other value toggles the one shown.
        boolean open = how.equals("open") || (!how.equals("close") && !o.isOpen());

        // A clone, so the data held in shown for the current state is not changed in place.
        Openable next = (Openable) now.clone();
        next.setOpen(open);
        show(b.getLocation(), next);
        // A door is two blocks tall: the other half has to follow.
        if (next instanceof Door door) {
            Block other = door.getHalf() == Bisected.Half.BOTTOM ? b.getRelative(0, 1, 0) : b.getRelative(0, -1, 0);
            BlockData otherNow = shown.getOrDefault(other.getLocation(), other.getBlockData());
            if (otherNow instanceof Door od) {
                Door on = (Door) od.clone();
                on.setOpen(open);
                show(other.getLocation(), on);
            }
        }
        // The open or close sound that matches the block.
        String name = now.getMaterial().getKey().getKey();
        String sound;
        // More specific names are tested first: iron and copper trapdoors before other trapdoors,
        // and copper trapdoors before copper doors.
        if (name.contains("fence_gate")) sound = "block.fence_gate.";
        else if (name.equals("iron_trapdoor")) sound = "block.iron_trapdoor.";
        else if (name.equals("iron_door")) sound = "block.iron_door.";
        else if (name.contains("copper") && name.contains("trapdoor")) sound = "block.copper_trapdoor.";
        else if (name.contains("copper")) sound = "block.copper_door.";
        else if (name.contains("trapdoor")) sound = "block.wooden_trapdoor.";
        else sound = "block.wooden_door.";
        String event = "minecraft:" + sound + (open ? "open" : "close");
        for (Player p : viewers) {
            p.playSound(b.getLocation().add(0.5, 0.5, 0.5), event,
                    org.bukkit.SoundCategory.BLOCKS, 1f, 1f);
        }
    }

    /**
     * Show one block as another for this run's viewers only. The world keeps
     * its own block, and is what every other player sees.
     */
    private void show(Location block, BlockData data) {
        for (Player p : viewers) p.sendBlockChange(block, data);
        // put returns earlier data only for a location already shown, so each location enters
        // blocks once however often it changes. Keys must be block-aligned for the map to match,
        // which is why callers pass getBlock().getLocation().
        if (shown.put(block, data) == null) blocks.add(block);
    }

    /** Something an actor does when their own clip reaches them. */
    private void actorMoment(SceneWire.Actor a, SceneWire.Clip c) {
        if (c.kind == null) return;
        Cast.Member m = members.get(a.id);
        Location at = m == null ? null : m.location();
        if (at == null) return;
        switch (c.kind) {
            case "sound" -> {
                if (c.id != null) playSound(c.id, at, c.volume != null ? c.volume : 1,
                        c.pitch != null ? c.pitch : 1);
            }
            case "vfx" -> {
                // Shown to whoever can see the actor.
                vfx(c.id, at, audience(a) == null ? viewers : audience(a), m.entity());
            }
            default -> {}
        }
    }

    private void particles() {
        if (scene.actors != null) {
            for (SceneWire.Actor a : scene.actors) {
                if (a == null || a.clips == null) continue;
                for (SceneWire.Clip c : a.clips) {
                    if (c == null || !"particles".equals(c.kind)) continue;
                    // A positive length is a duration; anything else is a single tick.
                    int length = c.length != null && c.length > 0 ? c.length : 1;
                    if (tick < c.t || tick >= c.t + length) continue;
                    Cast.Member m = members.get(a.id);
                    Location at = m == null ? null : m.location();
                    if (at == null) continue;
                    if (c.offset != null && c.offset.length >= 3) at = at.clone().add(c.offset[0], c.offset[1], c.offset[2]);
                    burst(c.id, at, c.count, c.spread, c.speed);
                }
            }
        }
        // A timed particles event repeats every tick until its end.
        for (int[] b : particleBursts) {
            SceneWire.SceneEvent e = timedParticles.get(b[0]);
            // The event already burst at its own tick, so this covers only the ticks strictly
            // after it and before the end. An event at tick 40 with length 5 bursts at 40 from
            // event() and at 41 to 44 here, five ticks in all.
            if (tick <= e.t || tick >= b[1]) continue;
            burst(e.id, at(e.pos, 0, 0), e.count, e.spread, e.speed);
        }
    }

    private void burst(String id, Location at, Integer count, Double spread, Double speed) {
        Particle particle = particle(id);
        if (particle == null) return;
        double s = spread != null ? spread : 0.2;
        // 8 particles by default, held between 1 and 500; spread 0.2 and speed 0 by default.
        int n = count != null ? Math.max(1, Math.min(500, count)) : 8;
        // Only the viewers see it.
        for (Player p : viewers) p.spawnParticle(particle, at, n, s, s, s, speed != null ? speed : 0);
    }

    /** A particle by registry key or enum name; only particles that need no data. */
    static Particle particle(String id) {
        if (id == null) return null;
        String name = id.toLowerCase(java.util.Locale.ROOT);
        if (name.startsWith("minecraft:")) name = name.substring("minecraft:".length());
        for (Particle p : Particle.values()) {
            if (p.getKey().getKey().equals(name) || p.name().equalsIgnoreCase(name)) {
                // A particle that needs data is not usable here and gives null, as an unknown one
                // does.
                return p.getDataType() == Void.class ? p : null;
            }
        }
        return null;
    }

    private void vfx(String id, Location at, List<Player> audience, org.bukkit.entity.Entity follow) {
        Optional<ContentId> vid = ContentId.parse(id == null ? "" : id);
        if (vid.isEmpty() || viewers.isEmpty()) return;
        VfxOptions.Builder b = VfxOptions.builder().audience(audience);
        if (follow != null) b.follow(follow);
        // The first viewer is passed as the player it plays for; who sees it comes from the
        // audience in the options.
        engine.vfx().play(vid.get(), at, viewers.get(0), b.build());
    }

    /**
     * Resolve an audio id through the engine, or use it as a sound event as
     * it is, and play it to the viewers, at a place if it has one.
     */
    void playSound(String id, Location at, double volume, double pitch) {
        String event = id;
        Optional<SoundInfo> info = engine.sounds().info(id);
        // An engine id becomes its sound event; anything else is played as a sound event name as
        // given.
        if (info.isPresent()) event = info.get().event();
        for (Player p : viewers) {
            // Without a place the sound plays at each viewer.
            if (at != null) p.playSound(at, event, SoundCategory.MASTER, (float) volume, (float) pitch);
            else p.playSound(p, event, SoundCategory.MASTER, (float) volume, (float) pitch);
        }
    }

    // ---- The Cast.Context the members read --------------------------------

    @Override public CutscenesPlugin plugin() { return plugin; }
    @Override public SceneWire.Scene scene() { return scene; }
    @Override public World world() { return world; }

    @Override public Location at(double[] pos, double yaw, double pitch) {
        double[] w = anchor.world(pos);
        return new Location(world, w[0], w[1], w[2], anchor.yaw(yaw), (float) pitch);
    }

    private Location at(Sampler.Pose pose) {
        return at(pose.pos(), pose.yaw(), pose.pitch());
    }

    @Override public List<Player> viewers() { return List.copyOf(viewers); }

    /** Who an actor performs for: everyone (null), or only who is watching the scene. */
    @Override
    public List<Player> audience(SceneWire.Actor actor) {
        // Otherwise a copy, so the caller cannot change this run's list.
        return "everyone".equals(actor.audience) ? null : List.copyOf(viewers);
    }

    /** The viewer in a slot, within the number of viewer slots the scene has. */
    @Override
    public Player viewerInSlot(int slot) {
        // One slot when the scene does not say.
        int slots = scene.settings == null || scene.settings.viewerSlots == null ? 1 : scene.settings.viewerSlots;
        return slot >= 0 && slot < slots && slot < viewers.size() ? viewers.get(slot) : null;
    }

    @Override public ActorClock.Lengths lengths() { return lengths; }

    @Override public double[] seat(SceneWire.Actor vehicle, int index) {
        VehicleInfo info = ContentId.parse(vehicle.ref == null ? "" : vehicle.ref)
                .flatMap(id -> engine.vehicles().info(id)).orElse(null);
        // null for an unknown vehicle or a seat index outside its seats.
        if (info == null || index < 0 || index >= info.seats().size()) return null;
        VehicleSeat s = info.seats().get(index);
        return new double[]{s.x(), s.y(), s.z()};
    }

    List<SceneWire.ScreenItem> screenItems() { return screenItems; }

    /** Whether this player is watching this run. */
    boolean holds(Player p) {
        return viewers.contains(p);
    }

    /** Whether this run is a preview. */
    boolean preview() {
        return preview;
    }

    /**
     * Take one player out of the scene, putting them back, and leave the
     * others watching.
     */
    void leave(Player p, CutsceneEndEvent.Cause cause) {
        if (!viewers.contains(p)) return;
        putBack(p);
        viewers.remove(p);
        manager.forget(p);
        if (!preview) plugin.stats().left(scene.id, p.getUniqueId(), cause, tick());
        // The message only when others stay on; when the last viewer leaves, end() follows.
        if (cause == CutsceneEndEvent.Cause.SKIPPED && !viewers.isEmpty()) {
            plugin.messages().send(p, "skipped");
        }
        afterwards(List.of(p), cause);
        // The last viewer leaving ends the run with the same cause.
        if (viewers.isEmpty()) end(cause);
    }

    // ---- Ending -----------------------------------------------------------

    /**
     * What follows the scene for the players who left it: its commands and
     * the next scene.
     */
    private void afterwards(List<Player> who, CutsceneEndEvent.Cause cause) {
        SceneWire.After a = scene.settings == null ? null : scene.settings.after;
        if (a == null || who.isEmpty()) return;
        // Only a finished run, or a skipped one when always is set, goes on; a quit or a stop
        // never does.
        boolean go = cause == CutsceneEndEvent.Cause.FINISHED
                || (a.always && cause == CutsceneEndEvent.Cause.SKIPPED);
        if (!go) return;
        boolean hasCommands = a.commands != null && !a.commands.isEmpty();
        boolean hasNext = a.scene != null && !a.scene.isBlank();
        if (!hasCommands && !hasNext) return;

        // A preview does not run them.
        if (preview) {
            for (Player p : who) plugin.messages().send(p, "preview-after-skipped");
            return;
        }

        List<Player> list = List.copyOf(who);
        // A tick later, so what follows happens after this scene's own cleanup.
        Tasks.globalLater(plugin, () -> {
            if (hasCommands) {
                for (String raw : a.commands) {
                    if (raw == null || raw.isBlank()) continue;
                    String c = raw.startsWith("/") ? raw.substring(1) : raw;
                    for (Player p : list) {
                        if (!p.isOnline()) continue;
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                                Placeholders.fill(engine, p, c));
                    }
                }
            }
            if (hasNext) {
                // Only those still online and not already in another run.
                List<Player> still = new ArrayList<>();
                for (Player p : list) {
                    // An empty result means the player is in no run.
                    if (p.isOnline() && manager.runOfInternal(p).isEmpty()) still.add(p);
                }
                // The next scene gets the same played-at position, so it is anchored where this
                // one was.
                if (!still.isEmpty() && manager.playNext(a.scene.trim(), still, playedAt).isEmpty()) {
                    plugin.getLogger().warning("Scene " + scene.id + " is followed by '"
                            + a.scene + "', which could not play.");
                }
            }
        }, 1L);
    }

    /** Restore one player and put them where the scene ends them. */
    private void putBack(Player p) {
        Stranded.State state = saved.get(p.getUniqueId());

        // The stage comes off first, from a player who is still there: these
        // are packets to them.
        screen.clear(p);
        // Resends the world's real block for every location this run ever replaced, undoing all of
        // show() for this player.
        for (Location b : blocks) p.sendBlockChange(b, b.getBlock().getBlockData());
        if (timeChanged) p.resetPlayerTime();
        if (weatherChanged) p.resetPlayerWeather();
        // Music started here would otherwise play on.
        if (musicStarted) engine.music().stop(p);
        if (dialogShown && engine.dialogs().showing(p).isPresent()) {
            engine.dialogs().close(p);
        }

        // Where the player ends, by this scene's settings.
        Location to = null;
        // With no settings the ending is "return".
        String end = scene.settings == null ? "return" : scene.settings.end;
        if ("stay".equals(end) && livePose != null) {
            to = at(livePose);
        } else if ("position".equals(end) && scene.settings.endPosition != null
                && scene.settings.endPosition.pos != null) {
            to = at(scene.settings.endPosition.pos, scene.settings.endPosition.yaw, scene.settings.endPosition.pitch);
        }
        // Unknown or unplayable ending values fall back to "return".
        if (to == null && state != null) to = Stranded.location(state);

        // Detach from the camera and restore before moving them.
        switching = true;
        try {
            if (p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
            if (state != null) {
                Stranded.restore(p, state);
            } else {
                // Without a saved state only the game mode is set back, to the server default.
                p.setGameMode(Bukkit.getDefaultGameMode());
            }
            if (to != null) Stage.move(p, to);
        } finally {
            switching = false;
        }
        unhide(p);
        plugin.stranded().forget(p.getUniqueId());
    }

    /** Undo {@link #hideAround}, except towards players in another run. */
    private void unhide(Player p) {
        for (Player o : Bukkit.getOnlinePlayers()) {
            if (o.equals(p)) continue;
            // Someone in another scene is still being hidden by that one.
            java.util.Optional<Run> theirs = manager.runOfInternal(o);
            // Players in another run stay hidden; players in no run are shown again, and so are
            // this run's viewers once it has ended.
            if (theirs.isPresent() && theirs.get() != this) continue;
            if (!ended && viewers.contains(o)) {
                // A viewer still watching stays hidden from the one who left, and sees them again
                // only when hideOthers is off.
                if (scene.settings != null && !scene.settings.hideOthers) o.showPlayer(plugin, p);
                continue;
            }
            o.showPlayer(plugin, p);
            p.showPlayer(plugin, o);
        }
    }

    /** End the scene for everyone watching, restoring them all. */
    void end(CutsceneEndEvent.Cause cause) {
        if (ended) return;
        // Set first so a nested call, from leave() or putBack(), returns at once.
        ended = true;
        if (timer != null) timer.cancel();

        List<Player> leaving = List.copyOf(viewers);
        for (Player p : leaving) {
            // Each player is restored on their own, so one failure does not strand the others.
            try {
                putBack(p);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not put " + p.getName() + " back after scene "
                        + scene.id + ": " + e);
            }
            // Forgotten even when putting back failed.
            manager.forget(p);
            if (!preview) plugin.stats().left(scene.id, p.getUniqueId(), cause, tick());
        }
        // After everyone is back, so what follows starts from a restored player.
        try {
            afterwards(leaving, cause);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Scene " + scene.id + "'s ending could not run: " + e);
        }
        debris.clear();

        for (Cast.Member m : members.values()) {
            try {
                m.despawn();
            } catch (RuntimeException ignored) {}
        }
        for (ItemDisplay d : cameras.values()) d.remove();

        screen.clear();
        viewers.clear();
        manager.ended(this);
        Bukkit.getPluginManager().callEvent(new CutsceneEndEvent(this, cause));
    }

    // ---- CutsceneRun -------------------------------------------------------

    @Override public int tick() { return Math.max(0, tick); }
    @Override public boolean paused() { return paused; }
    @Override public boolean ended() { return ended; }

    @Override public void seek(int t) {
        if (ended) return;
        // Clamped to the scene: with a length of 200, 500 lands on 199 and -5 on 0. It applies on
        // the next step.
        seekTo = Math.max(0, Math.min(scene.length - 1, t));
    }

    /** Go to a named marker, without firing what lies between. */
    @Override public boolean jump(String marker) {
        if (scene.markers == null || marker == null) return false;
        for (SceneWire.Marker m : scene.markers) {
            if (m != null && marker.equalsIgnoreCase(m.name)) {
                // A jump also ends a pause.
                seek(m.t);
                // Without this the run would land on the marker and stay paused there.
                paused = false;
                return true;
            }
        }
        return false;
    }

    @Override public void stop() {
        end(CutsceneEndEvent.Cause.STOPPED);
    }

    Set<UUID> viewerIds() {
        // A new set on each call, not tied to the run's list.
        Set<UUID> ids = new java.util.HashSet<>();
        for (Player p : viewers) ids.add(p.getUniqueId());
        return ids;
    }
}
