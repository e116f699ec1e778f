package ai.resourcepack.addons.portals.portal;

import ai.resourcepack.addons.portals.api.PortalOptions;
import ai.resourcepack.addons.portals.api.PortalPlace;
import ai.resourcepack.addons.portals.api.event.PortalOpenEvent;
import ai.resourcepack.addons.portals.api.event.PortalRemoveEvent;
import ai.resourcepack.addons.portals.api.event.PortalToggleEvent;
import ai.resourcepack.addons.portals.config.Settings;
import ai.resourcepack.addons.portals.platform.Ticks;
import ai.resourcepack.addons.portals.window.WindowMaps;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Easing;
import ai.resourcepack.engine.api.ShaderObject;
import ai.resourcepack.engine.api.ShaderObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.plugin.Plugin;
import org.joml.Quaternionf;

/**
 * The live set of portal pairs.
 *
 * <p>A {@link Pair} is opened between two {@link PortalPlace}s and exists from {@link #open}
 * until {@link #takeAway} finishes.
 *
 * <p>Open and close are not instant. {@link #open} leaves every portal in
 * {@link Portal.Phase#OPENING} and only settles it to {@code OPEN} once the opening time has
 * passed; {@link #close} leaves it in {@link Portal.Phase#CLOSING} and only sets
 * {@code CLOSED} once the closing time has passed; {@link #toggle} runs whichever of those
 * applies. Each delayed step is guarded so it does nothing if the pair was shut, reopened or
 * removed in the meantime.
 *
 * <p>Lifetime is checked against a tick counter in {@link #tick}.
 */
public final class Portals implements Listener {

    /** Scoreboard tag on each ring object, so an orphan can be recognised later. */
    public static final String RING_TAG = "portals_ring";

    /** How long the opening animation plays, in ticks. */
    private static final int OPENING_TICKS = 30;

    /** How long the closing animation plays, in ticks. */
    private static final int CLOSING_TICKS = 22;

    private final Plugin plugin;
    private final ShaderObjects objects;
    private Settings settings;

    private final List<Pair> pairs = new ArrayList<>();

    /** How many portals hold each chunk, keyed by world and chunk coordinates. */
    private final Map<String, Integer> held = new HashMap<>();

    /** The window image addon; null while it is not hooked up. */
    private WindowMaps windows;

    public Portals(Plugin plugin, ShaderObjects objects, Settings settings) {
        this.plugin = plugin;
        this.objects = objects;
        this.settings = settings;
    }

    /** Hooks up the window image. */
    public void windows(WindowMaps windows) {
        this.windows = windows;
    }

    public void settings(Settings settings) {
        this.settings = settings;
    }

    public Settings settings() {
        return settings;
    }

    public List<Pair> pairs() {
        return Collections.unmodifiableList(pairs);
    }

    /** @return the pairs {@code owner} put up. */
    public List<Pair> ownedBy(UUID owner) {
        List<Pair> mine = new ArrayList<>();
        for (Pair pair : pairs) if (pair.owner().equals(owner)) mine.add(pair);
        return mine;
    }

    /** Every portal, across every pair. */
    public List<Portal> portals() {
        List<Portal> all = new ArrayList<>();
        for (Pair pair : pairs) all.addAll(pair.both());
        return all;
    }

    /** The pair {@code portal} belongs to, if any. */
    public Optional<Pair> pairOf(Portal portal) {
        for (Pair pair : pairs) if (pair.here() == portal || pair.there() == portal) return Optional.of(pair);
        return Optional.empty();
    }

    /** The span {@code options} asks for, falling back to the configured size, clamped to 2..12. */
    double sizeOf(PortalOptions options) {
        double size = options.size() > 0 ? options.size() : settings.size();
        // A size of zero or less in the options falls back to the configured size, and either is
        // then clamped; for example, 1 becomes 2 and 20 becomes 12.
        return Math.max(2.0, Math.min(12.0, size));
    }

    /** The standing frame of a portal of the given size at a place. */
    public static Frame frameOf(PortalPlace place, double size) {
        // The frame's half-span is 89% of half the size; for example, size 6 gives 3 × 0.89 = 2.67
        // blocks.
        return Frame.standing(place.ground(), place.yaw(), (size / 2.0) * 0.89);
    }

    /**
     * Opens a pair, or reports that something vetoed it.
     *
     * @return the pair, empty if a listener of {@link PortalOpenEvent} cancelled it
     * @throws IllegalStateException if the ring object is not in RP Engine
     */
    public Optional<Pair> open(PortalPlace herePlace, PortalPlace therePlace, PortalOptions options, Player by) {
        PortalOpenEvent event = new PortalOpenEvent(herePlace, therePlace, options.owner(), by);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return Optional.empty();

        Optional<ContentId> id = ContentId.parse(settings.object());
        if (id.isEmpty()) throw new IllegalStateException("portal.object in config.yml is not an object id");

        double size = sizeOf(options);
        Frame here = frameOf(herePlace, size);
        Frame there = frameOf(therePlace, size);

        Optional<ShaderObject> hereObject = place(here, id.get(), size);
        if (hereObject.isEmpty()) throw new IllegalStateException("RP Engine has no object " + id.get()
                + " to draw a portal with");

        Optional<ShaderObject> thereObject = place(there, id.get(), size);
        if (thereObject.isEmpty()) {
            // The first ring is already spawned, so it is removed here to avoid leaving it behind
            // as an orphan.
            hereObject.get().remove();
            throw new IllegalStateException("RP Engine has no object " + id.get() + " to draw a portal with");
        }

        // The ring radius is 80% of half the size, so it sits just inside the frame; for example,
        // size 6 gives 2.4.
        double ring = (size / 2.0) * 0.8;
        Portal herePortal = new Portal(here, hereObject.get(), ring);
        Portal therePortal = new Portal(there, thereObject.get(), ring);

        // A negative lifetime means "use the configured one". Zero is kept, and tick() treats zero
        // or less as never expiring.
        int lifetime = options.lifetime() < 0 ? settings.lifetimeTicks() : options.lifetime();
        Pair pair = new Pair(this, options.owner(), herePortal, therePortal, size, Ticks.now(), lifetime,
                options.sounds(), options.travel(), options.window());
        pairs.add(pair);

        // Each portal holds chunk tickets from now on, and only remove() releases them.
        for (Portal p : pair.both()) hold(p.frame(), true);
        if (windows != null && pair.window()) for (Portal p : pair.both()) windows.open(p);

        if (options.startShut()) {
            // Starting shut skips the sounds and the opening delay, and sets no loop tick.
            // reopen() sets the loop tick when the pair is first opened.
            pair.shut = true;
            for (Portal p : pair.both()) p.phase(Portal.Phase.CLOSED);
        } else {
            pair.loopTick = Ticks.now() + settings.loopFirstTicks();
            for (Portal p : pair.both()) {
                p.phase(Portal.Phase.OPENING);
                sound(pair, p, settings.soundOpen());
            }
            settleOpen(pair);
        }
        return Optional.of(pair);
    }

    /** Spawns the ring at a frame, turned to the frame's yaw. */
    private Optional<ShaderObject> place(Frame frame, ContentId id, double size) {
        Optional<ShaderObject> placed = objects.spawn(frame.middle(), id, size);
        placed.ifPresent(o -> {
            // The ring is not saved with its chunk. The tag lets sweep() and onEntitiesLoad()
            // still recognise a copy that outlives its pair.
            o.entity().setPersistent(false);
            o.entity().addScoreboardTag(RING_TAG);
            // Turns the model to face along the frame's yaw.
            o.turnTo(frame.yaw(), 0, 0, 0, Easing.LINEAR);
            o.settle();
        });
        return placed;
    }

    /** Declares the pair open once the opening time has passed, if it is still opening. */
    private void settleOpen(Pair pair) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The pair may have been shut or removed during the opening time. In either case it
            // must not be marked OPEN.
            if (pair.shut || !pairs.contains(pair)) return;
            if (pair.here().phase() != Portal.Phase.OPENING) return;
            for (Portal p : pair.both()) p.phase(Portal.Phase.OPEN);
        }, OPENING_TICKS);
    }

    /** Closes the portal if it is open, opens it if it is shut. */
    public void toggle(Pair pair, Player by) {
        if (pair.shut) reopen(pair, by);
        else close(pair, by);
    }

    /** Closes the portal, leaving its ring up. No-op if it is already shut. */
    public void close(Pair pair, Player by) {
        if (pair.shut || !pairs.contains(pair)) return;
        PortalToggleEvent event = new PortalToggleEvent(pair, false, by);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        shutNow(pair);
    }

    /**
     * Starts closing the pair, and only sets {@link Portal.Phase#CLOSED} once the closing time
     * has passed, if it is still closing.
     */
    private void shutNow(Pair pair) {
        pair.shut = true;
        for (Portal p : pair.both()) {
            p.phase(Portal.Phase.CLOSING);
            stopLoop(p);
            sound(pair, p, settings.soundClose());
        }
        int close = ++pair.closes;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (pair.closes != close) return;
            // The pair may have been reopened or removed during the closing time, and then it must
            // not be marked CLOSED.
            if (!pair.shut || !pairs.contains(pair)) return;
            if (pair.here().phase() != Portal.Phase.CLOSING) return;
            for (Portal p : pair.both()) p.phase(Portal.Phase.CLOSED);
        }, CLOSING_TICKS);
    }

    /** Opens a shut pair again, rather than spawn it back. */
    public void reopen(Pair pair, Player by) {
        if (!pair.shut || pair.removed || !pairs.contains(pair)) return;
        PortalToggleEvent event = new PortalToggleEvent(pair, true, by);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;

        pair.shut = false;
        pair.loopTick = Ticks.now() + settings.loopFirstTicks();
        for (Portal p : pair.both()) {
            p.phase(Portal.Phase.OPENING);
            sound(pair, p, settings.soundOpen());
        }
        settleOpen(pair);
    }

    /**
     * Dissolves a pair and removes it.
     *
     * <p>A portal that is already closed is torn down at once; one still open is shut first and
     * removed when the dissolve has played out.
     */
    public void takeAway(Pair pair, Player by) {
        // The removed flag stops a second takeAway, for example from tick() expiry during the
        // dissolve, from firing another event or scheduling a second removal.
        if (!pairs.contains(pair) || pair.removed) return;
        PortalRemoveEvent event = new PortalRemoveEvent(pair, by);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;

        // This is set before the delay, so tick() skips the pair while it dissolves.
        pair.removed = true;
        // A pair that is shut but still CLOSING does not qualify here. It waits the full closing
        // time below.
        if (pair.shut && pair.here().phase() == Portal.Phase.CLOSED) {
            remove(pair);
            return;
        }
        // An already shut pair is not shut again, so the close sound does not replay.
        if (!pair.shut) shutNow(pair);
        Bukkit.getScheduler().runTaskLater(plugin, () -> remove(pair), CLOSING_TICKS);
    }

    /** Removes every pair at once, without animation. */
    public void closeAllNow() {
        // This iterates over a copy, because remove() takes pairs out of the list.
        for (Pair pair : new ArrayList<>(pairs)) {
            for (Portal p : pair.both()) stopLoop(p);
            pair.removed = true;
            remove(pair);
        }
    }

    public void closeAll(Player by) {
        // This iterates over a copy, because takeAway can remove a closed pair at once.
        for (Pair pair : new ArrayList<>(pairs)) takeAway(pair, by);
    }

    private void remove(Pair pair) {
        // The false return makes removal idempotent: windows, rings and chunk tickets are released
        // only once per pair.
        if (!pairs.remove(pair)) return;
        pair.removed = true;
        for (Portal p : pair.both()) {
            if (windows != null) windows.close(p);
            p.remove();
            hold(p.frame(), false);
        }
    }

    // ---- Orphans -------------------------------------------------------------------------

    /** Removes loaded ring objects that belong to no live pair, and returns how many. */
    public int sweep() {
        Set<UUID> live = new HashSet<>();
        // These are the handles of every ring still in use. Any other ring object found is a
        // stray.
        for (Pair pair : pairs) for (Portal p : pair.both()) live.add(p.object().entity().getUniqueId());

        int n = 0;
        for (ShaderObject o : objects.loaded()) {
            if (isStray(o, live)) {
                o.remove();
                n++;
            }
        }
        return n;
    }

    /** A ring object not in {@code live}, recognised by its tag or by the configured object id. */
    private boolean isStray(ShaderObject o, Set<UUID> live) {
        if (live.contains(o.entity().getUniqueId())) return false;
        // The tag is checked first. The configured id is a fallback that catches rings which lost
        // or never got the tag.
        if (o.entity().getScoreboardTags().contains(RING_TAG)) return true;
        Optional<ContentId> ours = ContentId.parse(settings.object());
        return ours.isPresent() && o.id().equals(ours.get());
    }

    /** Removes stray ring objects as their entities load. */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // The live set is built lazily, so chunks without shader objects cost no scan of the
        // pairs.
        Set<UUID> live = null;
        for (Entity e : event.getEntities()) {
            if (!(e instanceof ItemDisplay)) continue;
            Optional<ShaderObject> o = objects.at(e);
            if (o.isEmpty()) continue;
            // Built only once something that could be a ring has turned up.
            if (live == null) {
                live = new HashSet<>();
                for (Pair pair : pairs) for (Portal p : pair.both()) live.add(p.object().entity().getUniqueId());
            }
            if (isStray(o.get(), live)) o.get().remove();
        }
    }

    // ---- The watchdog --------------------------------------------------------------------

    /**
     * Re-adopts a ring object whose handle is no longer valid, then turns it back to face its
     * frame.
     *
     * <p>When the handle is gone, {@link ShaderObjects#near} looks for a tagged ring, or an object
     * with the configured id, near the portal's middle; if one is found, it is adopted and given
     * the portal's state again.
     */
    private void keepRing(Portal p) {
        ShaderObject o = p.object();
        // The handle is re-adopted when it is missing or no longer valid, for example after the
        // ring's chunk unloaded and the entity was recreated.
        if (o == null || !o.isValid()) {
            o = null;
            // The search is limited to 0.75 blocks around the portal's middle, and the first
            // matching object is taken.
            for (ShaderObject near : objects.near(p.frame().middle(), 0.75)) {
                if (near.entity().getScoreboardTags().contains(RING_TAG)
                        || near.id().toString().equals(settings.object())) { o = near; break; }
            }
            if (o == null) return;

            o.entity().setPersistent(false);
            o.entity().addScoreboardTag(RING_TAG);
            p.object(o);
            // The adopted object has lost the portal's state, so it is given the state again.
            o.state(p.stateName());
        }

        // Only turn it when its rotation has drifted.
        float yaw = (float) Math.toRadians(-p.frame().yaw());
        Quaternionf want = new Quaternionf().rotateY(yaw);
        Quaternionf have = o.entity().getTransformation().getLeftRotation();
        // q and -q are the same rotation, hence the abs. |dot| ≥ 0.999 means the two rotations are
        // within about 5 degrees (2·acos(0.999) ≈ 5.1°), so small drift is left alone.
        if (Math.abs(want.dot(have)) < 0.999F) o.turnTo(p.frame().yaw(), 0, 0, 0, Easing.LINEAR);
    }

    // ---- The clock ------------------------------------------------------------------------

    /** Runs every tick: keeps rings in place, ends expired pairs and repeats the loop sound. */
    public void tick() {
        int now = Ticks.now();
        // This iterates over a copy, because takeAway may remove a pair during the loop.
        for (Pair pair : new ArrayList<>(pairs)) {
            if (pair.removed) continue;

            // Every pair is checked on the same tick, once every 20 ticks.
            if (now % 20 == 0) {
                // Once a second.
                for (Portal p : pair.both()) keepRing(p);
            }

            // For example, a lifetime of 600 for a pair opened at tick 1000 expires at tick 1600.
            if (pair.lifetime > 0 && now - pair.openedTick >= pair.lifetime) {
                takeAway(pair, null);
                continue;
            }
            // The first loop sound plays loopFirstTicks after opening, and then again every
            // loopEveryTicks while the pair stays open.
            if (pair.shut || now < pair.loopTick) continue;
            pair.loopTick = now + settings.loopEveryTicks();
            for (Portal p : pair.both()) sound(pair, p, settings.soundLoop());
        }
    }

    private void sound(Pair pair, Portal p, String key) {
        // Pairs opened with sounds off stay silent, and a blank key disables that sound.
        if (!pair.sounds || key == null || key.isBlank()) return;
        Location at = p.frame().middle();
        at.getWorld().playSound(at, key, SoundCategory.MASTER, settings.soundVolume(), 1.0F);
    }

    /**
     * Stops the portal's loop sound for the players within {@code 16 * max(1, soundVolume) + 8}
     * blocks of it.
     */
    private void stopLoop(Portal p) {
        String key = settings.soundLoop();
        if (key == null || key.isBlank()) return;
        // For example, volume 2 gives 16 × 2 + 8 = 40 blocks. Volumes below 1 still give 24
        // blocks. The distance is compared squared to avoid a square root.
        double reach = (16.0F * Math.max(1.0F, settings.soundVolume())) + 8.0F;
        Location at = p.frame().middle();
        for (Player player : at.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(at) > reach * reach) continue;
            player.stopSound(key, SoundCategory.MASTER);
        }
    }

    // ---- Chunk holds ---------------------------------------------------------------------

    /** Adds or removes plugin tickets on the chunks within 5 chunks of a portal's middle. */
    private void hold(Frame frame, boolean on) {
        World world = frame.world();
        Location middle = frame.middle();
        // Shifting by 4 turns block coordinates into chunk coordinates. A radius of 5 covers 11 ×
        // 11 = 121 chunks.
        int cx = middle.getBlockX() >> 4;
        int cz = middle.getBlockZ() >> 4;
        final int r = 5;
        for (int x = cx - r; x <= cx + r; x++) for (int z = cz - r; z <= cz + r; z++) {
            String key = world.getName() + ":" + x + ":" + z;
            if (on) {
                if (held.merge(key, 1, Integer::sum) == 1) world.addPluginChunkTicket(x, z, plugin);
            } else if (held.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null) == null) {
                world.removePluginChunkTicket(x, z, plugin);
            }
        }
    }
}
