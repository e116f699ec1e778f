/*
 * Runs the item layer of a race: track boxes that hand out items, the items racers use, and the
 * timed effects those items leave behind. start() lays out boxes from the track's points and
 * tick() advances every live object once per call against a private tick counter, so respawn
 * times, owner grace periods and effect expiries are all measured in calls to tick(). use() turns
 * a racer's held item into a dropped, fired, instant or timed effect and spends one use only when
 * the effect actually happened. Hits go through spin, thrown, blast or surge, and each of them
 * first asks blocked(), so an active shield cancels the hit. Every visible object is a
 * non-persistent ItemDisplay tagged with TAG, and clear() removes them all.
 */
package ai.resourcepack.addons.gokarts.race;

import ai.resourcepack.addons.gokarts.text.Text;
import ai.resourcepack.engine.api.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * The item system for one round — item boxes on the track, the dropped
 * items (banana / decoy), the fired ones (rocket / orb / drone) and the
 * instant or timed ones (nitro / overdrive / shield / smoke / horn / surge).
 * Ticked once per game tick by the race.
 */
final class Items {

    /**
     * Scoreboard tag put on every display spawned by spawn(), so those entities can be told apart
     * from other displays in the world.
     */
    static final String TAG = "gokarts";

    /* Height above the kart at which a homing rocket flies. */
    private static final double CRUISE = 2.4;

    /**
     * A track item box. display is null while the box is broken, and backAt then holds the tick at
     * which tickBoxes respawns it; the initial -1 is never read because a box starts with a
     * display.
     */
    private final class Box {
        final Location at;
        ItemDisplay display;
        long backAt = -1;
        Box(Location at) { this.at = at; }
    }

    /**
     * An immutable record, so tickBananas rebuilds it and writes it back through the list iterator
     * when the display has to be replaced; dropped is the tick of the drop, used for the owner's
     * grace period.
     */
    private record Banana(ItemDisplay display, Location at, Racer owner, long dropped) {}

    /**
     * Mutable flight state: pos and dir are advanced by tickRockets each tick, floor is the
     * shooter's kart height at launch, and age counts ticks since firing.
     */
    private static final class Rocket {
        ItemDisplay display;
        Vector pos, dir;
        Racer owner, target;
        double floor;
        int age;
    }

    private record Decoy(ItemDisplay display, Location at, Racer owner, long dropped) {}

    /**
     * Position is kept as x and z plus the surface height in ground, with a unit heading (dx, dz);
     * bounces counts wall reflections toward the orbBounces limit.
     */
    private static final class Orb {
        ItemDisplay display;
        double x, z, ground, dx, dz;
        Racer owner;
        int age, bounces;
    }

    /**
     * Flies as a free point in pos; target can be replaced mid-flight by leader() when the first
     * target stops racing.
     */
    private static final class Drone {
        ItemDisplay display;
        Vector pos;
        Racer owner, target;
        int age;
        int hover = -1;   // ticks hovering over the target; <0 = still homing
    }

    private final Race race;

    Items(Race race) { this.race = race; }

    /**
     * One entry per track box point, filled by start() and emptied only by clear().
     */
    private final List<Box> boxes = new ArrayList<>();

    /** Offset along the kart at which the box-break effect plays. */
    static final double BOX_BREAK_AHEAD = -2.7;
    /** Offset along the kart at which an explosion effect plays on a hit kart. */
    static final double EXPLOSION_AHEAD = -5.0;

    private final List<Banana> bananas = new ArrayList<>();
    private final List<Rocket> rockets = new ArrayList<>();
    private final List<Decoy> decoys = new ArrayList<>();
    private final List<Orb> orbs = new ArrayList<>();
    private final List<Drone> drones = new ArrayList<>();

    /** Shield re-bump immunity per victim. */
    private final Map<UUID, Long> shieldBumped = new HashMap<>();

    /**
     * Counts calls to tick(); clear() does not reset it, so stored times such as backAt and
     * dropped stay comparable across rounds.
     */
    private long tick;

    void start() {
        // Clearing first means calling start() twice never leaves a second set of box displays
        // behind; with items disabled the round simply has no boxes.
        clear();
        if (!race.settings().items) return;
        World w = race.track.world();
        for (Vector v : race.track.boxes()) {
            Box b = new Box(new Location(w, v.getX(), v.getY(), v.getZ()));
            b.display = spawn(b.at, "item_box", 0.8f);
            boxes.add(b);
        }
    }

    void clear() {
        for (Box b : boxes) if (b.display != null) b.display.remove();
        for (Banana b : bananas) b.display.remove();
        for (Rocket r : rockets) r.display.remove();
        for (Decoy d : decoys) d.display.remove();
        for (Orb o : orbs) o.display.remove();
        for (Drone d : drones) d.display.remove();
        boxes.clear(); bananas.clear(); rockets.clear(); decoys.clear(); orbs.clear(); drones.clear();
        shieldBumped.clear();
    }

    /* =====================================================================
     * Tick
     * ===================================================================== */

    void tick() {
        // The order matters: tickBoxes can start a roulette and tickRoulettes counts it down in
        // the same call, so a rouletteTicks of 20 reveals the item on the 20th tick counting the
        // pickup tick.
        tick++;
        tickBoxes();
        tickRoulettes();
        tickBananas();
        tickRockets();
        tickDecoys();
        tickOrbs();
        tickDrones();
        tickOverdrives();
        tickShields();
    }

    private void tickBoxes() {
        for (Box b : boxes) {
            // A broken box waits for tick to reach backAt, then respawns with a small sparkle; no
            // pickup is checked on the tick it comes back.
            if (b.display == null) {
                if (tick >= b.backAt) {
                    b.display = spawn(b.at, "item_box", 0.8f);
                    b.at.getWorld().spawnParticle(Particle.END_ROD, b.at, 6, 0.2, 0.2, 0.2, 0.02);
                }
                continue;
            }
            // The display entity can vanish when its chunk unloads, so a fresh one is spawned only
            // where entities can exist again.
            if (!b.display.isValid()) {
                // The entity is gone; re-seat it once its chunk is loaded.
                if (!loaded(b.at)) continue;
                b.display = spawn(b.at, "item_box", 0.8f);
            }
            // Gentle bob + spin so boxes read as items.
            Location l = b.at.clone().add(0, Math.sin(tick * 0.12) * 0.12, 0);
            l.setYaw((tick * 6) % 360);
            b.display.teleport(l);
            // Only the first racer in race.order that is close enough breaks the box this tick,
            // because of the break below; the box breaks even if that racer already holds an item,
            // but then nothing is rolled.
            for (Racer r : race.order) {
                if (r.kart != null && !r.finished && near(r.kart.location(), b.at, 1.8, 2.2)) {
                    smash(b, r);
                    if (r.item == null && r.roulette == 0) {
                        // The item is chosen immediately but stays hidden behind the roulette
                        // countdown; use() refuses to act until roulette reaches zero.
                        r.item = roll(r);
                        r.itemUses = r.item.uses;
                        r.roulette = race.settings().rouletteTicks;
                        race.showItem(r);
                    }
                    break;
                }
            }
        }
    }

    /**
     * by may be null, in which case the break effect plays at the box; either way the display is
     * removed and backAt is set boxRespawnTicks ahead.
     */
    private void smash(Box b, Racer by) {
        race.content().sound(b.at, "smash", 1, 1, Sound.BLOCK_GLASS_BREAK);
        // Box-break VFX on the kart that broke it, else at the crate.
        if (by != null && by.kart != null)
            race.content().vfx("gk_box_break", by.kart, by.player(), BOX_BREAK_AHEAD);
        else race.content().vfx("gk_box_break", b.at, null);
        b.at.getWorld().spawnParticle(Particle.FIREWORK, b.at, 14, 0.3, 0.3, 0.3, 0.12);
        b.display.remove();
        b.display = null;
        b.backAt = tick + race.settings().boxRespawnTicks;
    }

    private void tickRoulettes() {
        for (Racer r : race.order) {
            // Decrements only while above zero, so the sound and reveal fire exactly once, on the
            // tick the count hits zero; a rouletteTicks of 0 skips the reveal sound entirely.
            if (r.roulette > 0 && --r.roulette == 0) {
                Player p = r.player();
                if (p != null) race.content().sound(p, "item_got", 1, 1, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
                race.showItem(r);
            }
        }
    }

    /** Weighted roll from the position-graded odds table. */
    private Item roll(Racer r) {
        // Picks a row of the odds table by race position, then draws an item from that row with
        // probability proportional to its weight.
        List<Map<String, Integer>> rows = race.settings().odds;
        int field = Math.max(1, race.order.size());
        // share runs from 0 for first place to 1 for last, e.g. position 3 in a field of 5 gives
        // (3 − 1) / 4 = 0.5; a lone racer gets 0.5, the middle row.
        double share = field == 1 ? 0.5 : (Math.max(1, r.position) - 1) / (double) (field - 1);
        // With 4 rows and share 0.5, round(0.5 × 3) = round(1.5) = 2, so the third row is used.
        Map<String, Integer> row = rows.get((int) Math.round(share * (rows.size() - 1)));
        int total = 0;
        for (Map.Entry<String, Integer> e : row.entrySet())
            if (Item.parse(e.getKey()) != null) total += e.getValue();
        // An empty row or one with no positive total falls back to NITRO.
        if (total <= 0) return Item.NITRO;
        // For a row with weights 3 and 1, total is 4 and pick is 0 to 3; pick 2 minus 3 goes below
        // zero on the first entry, so that item is returned, and only pick 3 reaches the second.
        int pick = ThreadLocalRandom.current().nextInt(total);
        for (Map.Entry<String, Integer> e : row.entrySet()) {
            Item item = Item.parse(e.getKey());
            if (item == null) continue;
            pick -= e.getValue();
            if (pick < 0) return item;
        }
        return Item.NITRO;
    }

    /* =====================================================================
     * Use
     * ===================================================================== */

    /** A use that turned out to be a no-op — nowhere to drop, no target
     *  for the drone or the smoke — spends nothing. */
    void use(Racer r) {
        // Nothing happens while no item is held, the roulette is still running, the racer has no
        // kart or is frozen.
        if (r.item == null || r.roulette > 0 || r.kart == null || r.frozen > 0) return;
        // Nitro items only boost the kart; the triple variant gets its repeat uses from itemUses
        // set at pickup.
        switch (r.item) {
            case NITRO, TRIPLE_NITRO ->
                race.plugin.driving().boost(r.kart, race.settings().nitroBoost);
            case BANANA, BANANA_BUNCH -> { if (!dropBanana(r)) return; }
            case DECOY -> { if (!dropDecoy(r)) return; }
            case ROCKET -> fireRocket(r);
            case ORB -> fireOrb(r);
            case DRONE -> { if (!fireDrone(r)) return; }
            // Overdrive returns before the use counter, so the item stays held; tickOverdrives
            // clears it when the timer runs out.
            case OVERDRIVE -> { overdrive(r); race.showItem(r); return; }   // spends on expiry, not on use
            case SHIELD -> shield(r);
            case SMOKE -> { if (!smoke(r)) return; }
            case HORN -> horn(r);
            case SURGE -> surge(r);
        }
        // An item whose uses is 3 is cleared on the third successful use; cases that returned
        // early above never reach this line.
        if (--r.itemUses <= 0) r.item = null;
        race.showItem(r);
    }

    /** @return false if nothing was dropped (no solid ground to drop on) */
    private boolean dropBanana(Racer r) {
        // The drop point is 1.4 behind the kart on its own axis, before the scan below fixes its
        // height.
        Location at = r.kart.pointOn(0, 0, -1.4);
        // Scan down to the first solid block, no lower than the track floor.
        Block below = at.getBlock();
        // The scan stops at the track floor, so a drop over a pit ends on a passable block and the
        // banana is refused.
        int floor = (int) Math.floor(race.track.floor());
        while (below.isPassable() && !below.isLiquid() && below.getY() > floor)
            below = below.getRelative(0, -1, 0);
        if (below.isPassable() || below.isLiquid()) return false;
        double surface = below.isPassable() ? below.getY() + 1
                : below.getBoundingBox().getMaxY();
        // The banana sits half a block above the solid top, plus a small lift; on a slab with top
        // 64.5 it rests at 65.01.
        at.setY(surface + 0.5 + 0.01);
        at.setYaw(ThreadLocalRandom.current().nextFloat() * 360f);
        ItemDisplay d = spawn(at, "banana", 1.0f);
        // Teleporting after spawn applies the random yaw and the exact height to the display.
        d.teleport(at);
        // The drop tick is stored so the owner cannot hit their own banana for the next 25 ticks.
        bananas.add(new Banana(d, at, r, tick));
        at.getWorld().playSound(at, Sound.ENTITY_ITEM_PICKUP, 0.6f, 0.7f);
        return true;
    }

    /** Whether a location's chunk is loaded — entities only exist there. */
    private static boolean loaded(Location at) {
        // Shifting a block coordinate right by 4 gives its chunk coordinate: x 37 is chunk 2, and
        // x −1 is chunk −1 because the shift keeps the sign.
        return at.getWorld() != null && at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4);
    }

    private void fireRocket(Racer r) {
        Rocket k = new Rocket();
        // A racer behind first place launches at cruise height, while the leader's rocket starts
        // 0.7 up and just ahead of the nose.
        Location start = r.kart.pointOn(0, r.position > 1 ? CRUISE : 0.7, 1.3);
        k.pos = start.toVector();
        k.floor = r.kart.location().getY();                 // track height under the shooter when fired
        double yaw = Math.toRadians(r.kart.heading());     // the vehicle's heading, never the rider's look
        // Heading 0 gives direction (0, 0, 1) and heading 90 gives (−1, 0, 0), matching the yaw
        // convention of Minecraft locations.
        k.dir = new Vector(-Math.sin(yaw), 0, Math.cos(yaw));
        k.owner = r;
        // The target is the race.order entry at index position − 2, e.g. index 1 for a shooter in
        // 3rd; a 1st-place shooter gets no target and flies straight.
        k.target = r.position > 1 && r.position - 2 < race.order.size() ? race.order.get(r.position - 2) : null;
        k.display = spawn(start, "rocket", 1.0f);
        rockets.add(k);
        race.content().sound(start, "launch", 1, 1, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH);
    }

    /* =====================================================================
     * Flight ticks
     * ===================================================================== */

    private void tickBananas() {
        // A list iterator is used so a rebuilt record can replace the current element in place.
        ListIterator<Banana> it = bananas.listIterator();
        while (it.hasNext()) {
            Banana b = it.next();
            // An unloaded chunk leaves the old record as is; hits are still checked against the
            // stored location, not the entity.
            if (!b.display.isValid() && loaded(b.at)) {
                // Re-seat a display entity that went missing.
                ItemDisplay d = spawn(b.at, "banana", 1.0f);
                d.teleport(b.at);
                b = new Banana(d, b.at, b.owner, b.dropped);
                it.set(b);
            }
            for (Racer r : race.order) {
                if (r.kart == null || r.finished) continue;
                // Owner grace: the dropper drives over their own banana for 25 ticks without
                // effect.
                if (r == b.owner && tick - b.dropped < 25) continue;
                if (near(r.kart.location(), b.at, 1.1, 1.6)) {
                    // At most one racer is spun per banana, and the banana is consumed even when a
                    // shield blocks the spin.
                    spinOut(r, b.owner);
                    b.display.remove();
                    it.remove();
                    break;
                }
            }
        }
    }

    /** Throws a victim out of control unless a shield intercepts. */
    private void spinOut(Racer r, Racer owner) {
        // Bananas and decoys share the banana stun time; only the message keys differ.
        spin(r, owner, race.settings().bananaStunTicks, "hit-banana", "feed-banana");
    }

    /**
     * Stuns, spins 720 degrees either way at random, dazes and reports the hit, unless the victim
     * has no kart or a shield pops.
     */
    private void spin(Racer r, Racer owner, int stunTicks, String hit, String feed) {
        if (r.kart == null || blocked(r)) return;
        Vehicle v = r.kart;
        race.plugin.driving().stun(v, stunTicks);
        v.spin(ThreadLocalRandom.current().nextBoolean() ? 720 : -720);
        race.content().sound(v.location(), "spinout", 1, 1, Sound.ENTITY_ITEM_BREAK);
        daze(r);
        Player p = r.player();
        if (p != null) Text.send(p, race.messages().component(hit, "owner", owner.name));
        race.feed(race.messages().plain(feed, "victim", r.name, "owner", owner.name));
    }

    /** A hit that tosses the kart upward with a spin instead of the
     *  banana's flat spin. */
    private void thrown(Racer r, Racer owner, int stunTicks, double up,
                        String hit, String feed) {
        // The kart is pushed up with a vertical impulse of size up and a 540-degree spin; the
        // drone uses this with 7.5.
        if (r.kart == null || blocked(r)) return;
        Vehicle v = r.kart;
        race.plugin.driving().stun(v, stunTicks);
        v.applyImpulse(new Vector(0, up, 0), ThreadLocalRandom.current().nextBoolean() ? 540 : -540);
        daze(r);
        Player p = r.player();
        if (p != null) Text.send(p, race.messages().component(hit, "owner", owner.name));
        race.feed(race.messages().plain(feed, "victim", r.name, "owner", owner.name));
    }

    /** A shield blanks the hit and visibly pops. */
    private boolean blocked(Racer r) {
        // Returns true only for a shielded kart, after playing the pop sound and particles 1 above
        // it and telling the player; the shield itself is not removed here.
        if (r.kart == null || !race.plugin.driving().shielded(r.kart)) return false;
        Location at = r.kart.location().add(0, 1, 0);
        at.getWorld().playSound(at, Sound.ITEM_SHIELD_BLOCK, 1, 1.3f);
        at.getWorld().spawnParticle(Particle.END_ROD, at, 14, 0.7, 0.5, 0.7, 0.06);
        Player p = r.player();
        if (p != null) Text.send(p, race.messages().component("blocked"));
        return true;
    }

    /**
     * The wobble of a hit: the dizzy effect on the kart and, for a player,
     * a short dazed emote. No darkening, no slow.
     */
    private void daze(Racer r) {
        // A bot shows the dizzy effect with no viewer argument; a player with a kart shows it with
        // the player passed along, then gets the emote.
        Player p = r.player();
        // Bots have no player; the effect is shown on the vehicle for everyone.
        if (r.kart != null && r.isBot()) race.content().vfx("gk_dizzy", r.kart, null);
        if (p == null || r.kart == null) return;
        race.content().vfx("gk_dizzy", r.kart, p);

        // The rider plays the dazed emote for 30 ticks.
        String emote = "gokarts_" + r.colour.id() + "_dazed";
        r.kart.dress(p, emote);
        Bukkit.getScheduler().runTaskLater(race.plugin, () -> {
            // The undress runs 30 ticks later and re-reads r.kart, so it is skipped if the kart is
            // gone or invalid, or the racer has finished by then.
            if (r.kart != null && r.kart.isValid() && !r.finished) r.kart.undress(p);
        }, 30L);
    }

    /**
     * Each tick a rocket steers, moves speed blocks along dir, updates its display and trail, then
     * checks for a racer, a wall or old age.
     */
    private void tickRockets() {
        double speed = race.settings().rocketSpeed;
        Iterator<Rocket> it = rockets.iterator();
        while (it.hasNext()) {
            Rocket k = it.next();
            k.age++;
            Location here = k.pos.toLocation(k.display.getWorld());

            // Steering: home on the target while it is still racing, else
            // fly on the fired heading at the fired-time floor height.
            if (k.target != null && k.target.kart != null && k.target.kart.isValid()
                    && !k.target.finished) {
                Location aim = k.target.kart.location();
                // Home above, but drop to hit height once close.
                double across = Math.hypot(aim.getX() - k.pos.getX(), aim.getZ() - k.pos.getZ());
                Vector want = aim.add(0, across > 4.0 ? CRUISE : 0.6, 0).toVector().subtract(k.pos);
                if (want.lengthSquared() > 1e-6)
                    k.dir = k.dir.multiply(0.6).add(want.normalize().multiply(0.4)).normalize();
            } else {
                // Fly level, easing towards ~0.7 above the floor height
                // recorded when fired.
                double drop = k.floor + 0.7 - k.pos.getY();
                k.dir = k.dir.clone().setY(0).normalize()
                        .setY(Math.max(-0.5, Math.min(0.5, drop * 0.5))).normalize();
            }
            // Moving exactly speed per tick relies on dir being unit length, which both branches
            // restore with normalize.
            k.pos.add(k.dir.clone().multiply(speed));

            Location next = k.pos.toLocation(here.getWorld());
            next.setDirection(k.dir);
            k.display.teleport(next);
            here.getWorld().spawnParticle(Particle.FLAME, here, 2, 0.05, 0.05, 0.05, 0.01);
            here.getWorld().spawnParticle(Particle.SMOKE, here, 1, 0.05, 0.05, 0.05, 0.01);

            Racer hit = null;
            for (Racer r : race.order) {
                if (r.kart == null || r.finished) continue;
                // The shooter is immune for the first 15 ticks, after which their own rocket can
                // hit them.
                if (r == k.owner && k.age < 15) continue;
                if (near(r.kart.location().add(0, 0.5, 0), next, 1.4, 1.6)) { hit = r; break; }
            }
            // The wall test looks only at the block at the new position, so a rocket moving more
            // than a block a tick can pass a thin wall between two samples.
            boolean wall = !next.getBlock().isPassable();
            // Any of the three ends the rocket with a blast at its new position; a wall or timeout
            // blast hurts nobody because hit is null.
            if (hit != null || wall || k.age > race.settings().rocketTicks) {
                blast(next, hit, k.owner);
                k.display.remove();
                it.remove();
            }
        }
    }

    /**
     * Effects play wherever the blast happens; damage follows only for a hit racer whose shield
     * did not pop.
     */
    private void blast(Location at, Racer hit, Racer owner) {
        at.getWorld().spawnParticle(Particle.EXPLOSION, at, 1);
        if (hit != null && hit.kart != null)
            race.content().vfx("gk_explosion", hit.kart, hit.player(), EXPLOSION_AHEAD);
        else race.content().vfx("gk_explosion", at, null);
        at.getWorld().spawnParticle(Particle.FLAME, at, 20, 0.4, 0.3, 0.4, 0.08);
        race.content().sound(at, "blast", 1, 1, Sound.ENTITY_GENERIC_EXPLODE);
        if (hit == null || blocked(hit)) return;
        Vehicle v = hit.kart;
        race.plugin.driving().stun(v, race.settings().rocketStunTicks);
        // The 6.5 upward impulse matches the toss in thrown() in shape but is applied directly
        // here with the rocket stun time.
        v.applyImpulse(new Vector(0, 6.5, 0), ThreadLocalRandom.current().nextBoolean() ? 540 : -540);
        daze(hit);
        race.feed(race.messages().plain("feed-rocket", "shooter", owner.name, "victim", hit.name));
        Player victim = hit.player();
        if (victim != null) Text.send(victim, race.messages().component("hit-rocket", "name", owner.name));
        Player shooter = owner.player();
        // The shooter gets a message only when the rocket hit someone else, not when it came back
        // on them.
        if (shooter != null && owner != hit) Text.send(shooter, race.messages().component("got-rocket", "name", hit.name));
    }

    /* ---- decoy - dropped like a banana, looks like a box --------------- */

    private boolean dropDecoy(Racer r) {
        // A decoy drops 2.8 behind the kart, further back than a banana, using the same downward
        // scan.
        Location at = r.kart.pointOn(0, 0, -2.8);
        Block below = at.getBlock();
        int floor = (int) Math.floor(race.track.floor());
        while (below.isPassable() && !below.isLiquid() && below.getY() > floor)
            below = below.getRelative(0, -1, 0);
        if (below.isPassable() || below.isLiquid()) return false;
        // It rests one full block above the solid top, e.g. at 65 on a block whose top is 64,
        // sitting like a real box.
        at.setY(below.getBoundingBox().getMaxY() + 1);
        at.setYaw(ThreadLocalRandom.current().nextFloat() * 360f);
        at.setPitch(0);   // straight, like a real box
        ItemDisplay d = spawn(at, "item_box", 0.8f);
        d.teleport(at);
        decoys.add(new Decoy(d, at, r, tick));
        at.getWorld().playSound(at, Sound.ENTITY_ITEM_PICKUP, 0.6f, 0.5f);
        return true;
    }

    private void tickDecoys() {
        ListIterator<Decoy> it = decoys.listIterator();
        while (it.hasNext()) {
            Decoy d = it.next();
            // Same re-seat rule as bananas: a missing display is replaced only once its chunk is
            // loaded.
            if (!d.display.isValid() && loaded(d.at)) {
                ItemDisplay again = spawn(d.at, "item_box", 0.8f);
                again.teleport(d.at);
                d = new Decoy(again, d.at, d.owner, d.dropped);
                it.set(d);
            }
            for (Racer r : race.order) {
                if (r.kart == null || r.finished) continue;
                if (r == d.owner && tick - d.dropped < 25) continue;
                // A decoy uses the item box pickup distances, 1.8 across and 2.2 up, so it
                // triggers where a real box would.
                if (near(r.kart.location(), d.at, 1.8, 2.2)) {
                    race.content().sound(d.at, "smash", 1, 0.7f, Sound.BLOCK_GLASS_BREAK);
                    d.at.getWorld().spawnParticle(Particle.LARGE_SMOKE, d.at, 12, 0.3, 0.3, 0.3, 0.03);
                    spin(r, d.owner, race.settings().bananaStunTicks, "hit-decoy", "feed-decoy");
                    d.display.remove();
                    it.remove();
                    break;
                }
            }
        }
    }

    /* ---- orb - bounces along the driving floor, spins out on contact --- */

    private void fireOrb(Racer r) {
        // An orb starts 1.8 ahead of the kart at the kart's height and is drawn 0.45 above that
        // ground height.
        Orb o = new Orb();
        Location l = r.kart.location();
        double yaw = Math.toRadians(r.kart.heading());
        o.dx = -Math.sin(yaw); o.dz = Math.cos(yaw);
        o.x = l.getX() + o.dx * 1.8;
        o.z = l.getZ() + o.dz * 1.8;
        o.ground = l.getY();
        o.owner = r;
        Location at = new Location(l.getWorld(), o.x, o.ground + 0.45, o.z);
        o.display = spawn(at, "orb", 1.0f);
        // spawn() sets a fixed billboard; this overrides it so the orb always faces the viewer.
        o.display.setBillboard(Display.Billboard.CENTER);
        orbs.add(o);
        at.getWorld().playSound(at, Sound.ENTITY_SLIME_JUMP, 1, 1.4f);
    }

    private void tickOrbs() {
        double speed = race.settings().orbSpeed;
        // With orbSpeed 1.0 there are ceil(1.0 / 0.4) = 3 sub-steps of about 0.33, so no sub-step
        // moves more than 0.4; a speed of 0 gives no steps and the orb stays put.
        int steps = (int) Math.ceil(speed / 0.4);   // sub-steps: never tunnel a wall
        double sub = speed / steps;
        Iterator<Orb> it = orbs.iterator();
        while (it.hasNext()) {
            Orb o = it.next();
            o.age++;
            World w = o.display.getWorld();

            for (int i = 0; i < steps; i++) {
                double nx = o.x + o.dx * sub, nz = o.z + o.dz * sub;
                double surface = surface(w, nx, nz, o.ground);
                // On a wall the orb does not move this sub-step; only its heading changes and the
                // bounce is counted.
                if (wall(surface, o.ground)) {
                    // Reflect per axis off the blocking side, so a wall along
                    // the heading keeps the along-the-wall axis (a clean bank)
                    // instead of escalating a plain reverse into a diagonal.
                    boolean wx = wall(surface(w, nx, o.z, o.ground), o.ground);
                    boolean wz = wall(surface(w, o.x, nz, o.ground), o.ground);
                    if (wx) o.dx = -o.dx;
                    if (wz) o.dz = -o.dz;
                    // Neither single-axis move is blocked but the diagonal is, which means an
                    // outside corner.
                    if (!wx && !wz) { o.dx = -o.dx; o.dz = -o.dz; }   // corner: 180
                    o.bounces++;
                    w.playSound(new Location(w, o.x, o.ground, o.z), Sound.BLOCK_SLIME_BLOCK_HIT, 1, 1.3f);
                } else {
                    // Follow the surface; with nothing below, sink by 0.5.
                    double s = surface(w, nx, nz, o.ground);
                    o.x = nx; o.z = nz;
                    // Over a gap the ground drops 0.5 per sub-step; once it falls below the track
                    // floor the orb is removed.
                    o.ground = Double.isNaN(s) ? o.ground - 0.5 : s;
                }
            }

            Location at = new Location(w, o.x, o.ground + 0.45, o.z);
            o.display.teleport(at);
            w.spawnParticle(Particle.DUST, at, 2, 0.15, 0.1, 0.15, 0,
                    new Particle.DustOptions(org.bukkit.Color.fromRGB(0x3DE0C8), 1.2f));

            // An orb ends on timeout, on too many bounces, or when it has fallen below the track
            // floor.
            boolean gone = o.age > race.settings().orbTicks
                    || o.bounces > race.settings().orbBounces || o.ground < race.track.floor();
            Racer hit = null;
            for (Racer r : race.order) {
                if (r.kart == null || r.finished) continue;
                if (r == o.owner && o.age < 15) continue;
                if (near(r.kart.location().add(0, 0.45, 0), at, 1.3, 1.4)) { hit = r; break; }
            }
            // At most one racer is hit, and the orb is used up even when a shield blocks it.
            if (hit != null) { spin(hit, o.owner, race.settings().orbStunTicks, "hit-orb", "feed-orb"); gone = true; }
            // A live orb also removes the first banana within 1.1 or, if none, the first decoy
            // within 1.4, and is used up doing so.
            if (!gone && (clearNear(bananas, b -> b.display(), b -> b.at(), at, 1.1)
                    || clearNear(decoys, d -> d.display(), d -> d.at(), at, 1.4))) gone = true;
            if (gone) {
                w.spawnParticle(Particle.POOF, at, 8, 0.2, 0.2, 0.2, 0.03);
                o.display.remove();
                it.remove();
            }
        }
    }

    /** The top face of the first solid, non-liquid block at a horizontal
     *  point, scanning down from 1.2 above to 3 below {@code ground}.
     *  NaN when there is none. */
    private static double surface(World w, double x, double z, double ground) {
        // With ground 64.0 the scan covers block rows 65 down to 61; a bottom slab at row 64
        // returns 64.5.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int bottom = (int) Math.floor(ground - 3);
        for (int by = (int) Math.floor(ground + 1.2); by >= bottom; by--) {
            Block b = w.getBlockAt(bx, by, bz);
            if (!b.isPassable() && !b.isLiquid()) return b.getBoundingBox().getMaxY();   // slab tops included
        }
        return Double.NaN;
    }

    /** A wall: the surface rises more than 0.6 above the current ground. */
    private static boolean wall(double surface, double ground) {
        // A half-slab step of 0.5 is climbed, while a full block of 1.0 counts as a wall; no
        // surface at all is never a wall.
        return !Double.isNaN(surface) && surface - ground > 0.6;
    }

    /** Removes the first item near a point; true if one was removed. */
    private static <T> boolean clearNear(List<T> list, Function<T, ItemDisplay> display,
                                         Function<T, Location> where, Location at, double radius) {
        // Only the first match is removed, which is why horn() calls it in a loop until it returns
        // false.
        Iterator<T> it = list.iterator();
        while (it.hasNext()) {
            T t = it.next();
            if (near(where.apply(t), at, radius, 1.6)) {
                display.apply(t).remove();
                it.remove();
                return true;
            }
        }
        return false;
    }

    /* ---- drone - homes in on 1st place, then strikes ------------------- */

    /** The racer a drone should hunt: the first one still racing. */
    private Racer leader(Racer not) {
        // Walks race.order from the front, skipping the asking racer, finished racers and invalid
        // karts.
        for (Racer o : race.order) {
            if (o != not && !o.finished && o.kart != null && o.kart.isValid()) return o;
        }
        return null;
    }

    /** @return false when there is no one to hunt */
    private boolean fireDrone(Racer r) {
        // The drone always hunts the first eligible entry in race.order other than the user, not
        // the racer directly ahead.
        Racer target = leader(r);
        if (target == null) {
            Player p = r.player();
            if (p != null) Text.send(p, race.messages().component("no-target"));
            return false;
        }
        Drone d = new Drone();
        d.owner = r;
        d.target = target;
        // The drone starts 2 above the user and is billboarded to face viewers.
        Location at = r.kart.location().add(0, 2, 0);
        d.pos = at.toVector();
        d.display = spawn(at, "drone", 1.3f);
        d.display.setBillboard(Display.Billboard.CENTER);
        drones.add(d);
        at.getWorld().playSound(at, Sound.ENTITY_PHANTOM_FLAP, 1, 1.6f);
        // Only a player target gets the warning message and sound; bots are hunted silently.
        Player p = target.player();
        if (p != null) {
            Text.send(p, race.messages().component("drone-coming"));
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 1, 0.6f);
        }
        return true;
    }

    private void tickDrones() {
        double speed = race.settings().droneSpeed;
        Iterator<Drone> it = drones.iterator();
        while (it.hasNext()) {
            Drone d = it.next();
            d.age++;
            // A finished target or one with an invalid kart is swapped for the current leader
            // again, which may be a different racer.
            if (d.target == null || d.target.finished
                    || d.target.kart == null || !d.target.kart.isValid())
                d.target = leader(d.owner);   // re-lock if the target dropped out
            World w = d.display.getWorld();
            // After 400 ticks the drone gives up, even while still homing.
            if (d.target == null || d.age > 400) {
                // Nobody left to hunt (or it overstayed): dissolve in the air.
                w.spawnParticle(Particle.POOF, d.pos.toLocation(w), 10, 0.3, 0.3, 0.3, 0.03);
                d.display.remove();
                it.remove();
                continue;
            }
            Location t = d.target.kart.location();
            double across = Math.hypot(t.getX() - d.pos.getX(), t.getZ() - d.pos.getZ());

            if (d.hover < 0) {
                // Homing: close in horizontally while easing towards 7 above
                // the target.
                Vector step = new Vector(t.getX() - d.pos.getX(), 0, t.getZ() - d.pos.getZ());
                // The horizontal step is at most speed and never longer than the remaining
                // distance, so the drone does not overshoot; a zero step stays zero.
                if (step.lengthSquared() > 1e-6) step.normalize().multiply(Math.min(speed, across));
                // Height eases toward 7 above the target by at most 0.8 per tick, e.g. 3 blocks
                // below that goal it climbs 0.8.
                double climb = Math.max(-0.8, Math.min(0.8, t.getY() + 7 - d.pos.getY()));
                d.pos.add(step).setY(d.pos.getY() + climb);
                // Inside 2.5 blocks horizontally the drone switches to lock-on and stops homing
                // for good.
                if (across < 2.5) d.hover = 0;   // start the lock-on countdown
            } else {
                // Lock-on: hover from 6 down to 2 over the racer, then strike.
                d.hover++;
                // The lock-on lasts 20 ticks: at hover 10, frac is 0.5 and the drone is 4 above
                // the kart, at hover 20 it is 2 above and strikes.
                double frac = Math.min(1.0, d.hover / 20.0);
                d.pos = new Vector(t.getX(), t.getY() + 6 - 4 * frac, t.getZ());
                // The warning beep plays every 4th hover tick.
                if (d.hover % 4 == 0)
                    w.playSound(t, Sound.BLOCK_NOTE_BLOCK_BIT, 1.2f, 1.6f);
                // Rotating target ring at the strike radius.
                for (int k = 0; k < 8; k++) {
                    // Eight points a quarter of π apart, turning 0.2 radians per tick, drawn at
                    // the strike radius so racers can see who will be caught.
                    double a = k * Math.PI / 4 + d.hover * 0.20;
                    double radius = race.settings().droneRadius;
                    w.spawnParticle(Particle.DUST, t.clone().add(Math.cos(a) * radius, 0.2, Math.sin(a) * radius),
                            1, 0, 0, 0, 0, new Particle.DustOptions(org.bukkit.Color.fromRGB(0xFF3040), 1.6f));
                }
            }
            Location at = d.pos.toLocation(w);
            d.display.teleport(at);
            w.spawnParticle(Particle.ELECTRIC_SPARK, at, 2, 0.2, 0.1, 0.2, 0.02);
            // The strike position t is the target kart's location read this tick.
            if (d.hover >= 20) {
                strike(d, t);
                d.display.remove();
                it.remove();
            }
        }
    }

    private void strike(Drone d, Location at) {
        World w = at.getWorld();
        // Only the lightning effect is used, which does no game damage or fire.
        w.strikeLightningEffect(at);
        w.spawnParticle(Particle.EXPLOSION, at, 3, 0.8, 0.4, 0.8, 0);
        race.content().sound(at, "blast", 1, 0.8f, Sound.ENTITY_GENERIC_EXPLODE);
        // The explosion effect on the target kart, like the rocket's.
        if (d.target.kart != null)
            race.content().vfx("gk_explosion", d.target.kart, d.target.player(), EXPLOSION_AHEAD);
        // Everyone within the strike radius is thrown.
        for (Racer r : new ArrayList<>(race.order)) {
            if (r.kart == null || r.finished) continue;
            if (near(r.kart.location(), at, race.settings().droneRadius, 3.0))
                thrown(r, d.owner, race.settings().droneStunTicks, 7.5,
                        "hit-drone", "feed-drone");
        }
    }

    /* ---- timed ---------------------------------------------------------- */

    private void overdrive(Racer r) {
        // A first use, or one after expiry, starts the timer; using it again while active only
        // repeats the boost and does not extend the end tick.
        if (r.overdriveUntil <= tick) {
            r.overdriveUntil = tick + race.settings().overdriveTicks;
            Location at = r.kart.location();
            at.getWorld().playSound(at, Sound.BLOCK_BEACON_ACTIVATE, 1, 1.8f);
        }
        race.plugin.driving().boost(r.kart, race.settings().nitroBoost);   // re-trigger boosts too
    }

    private void tickOverdrives() {
        for (Racer r : race.order) {
            // overdriveUntil of 0 means no overdrive; on expiry it is reset and a held overdrive
            // item is dropped.
            if (r.overdriveUntil > 0 && tick >= r.overdriveUntil) {
                r.overdriveUntil = 0;
                if (r.item == Item.OVERDRIVE) { r.item = null; race.showItem(r); }
            }
        }
    }

    /** Shields the kart against hits for a while. */
    private void shield(Racer r) {
        // Duration and speed are handed to the driving layer, which is what shielded() later
        // reports on.
        race.plugin.driving().shield(r.kart, race.settings().shieldTicks, race.settings().shieldSpeed);
        Location at = r.kart.location();
        at.getWorld().playSound(at, Sound.BLOCK_BEACON_POWER_SELECT, 1, 1.5f);
        race.content().vfx("gk_boost", r.kart, r.player());
    }

    /** Shielded karts show a colour ring and spin out anyone they bump. */
    private void tickShields() {
        for (Racer r : race.order) {
            // The ring and bumps run only while the driving layer still reports the kart as
            // shielded.
            if (r.kart == null || r.finished || !race.plugin.driving().shielded(r.kart)) continue;
            Location c = r.kart.location();
            // Rotating ring of six particles cycling through the hues.
            for (int k = 0; k < 6; k++) {
                double a = k * Math.PI / 3 + tick * 0.35;
                // Each of the six points starts a sixth of the hue wheel apart and the whole ring
                // shifts 0.03 of the wheel per tick; alternating points sit 0.4 and 1.0 above the
                // kart.
                java.awt.Color hue = java.awt.Color.getHSBColor((float) ((tick * 0.03 + k / 6.0) % 1.0), 0.8f, 1f);
                c.getWorld().spawnParticle(Particle.DUST,
                        c.clone().add(Math.cos(a) * 1.3, 0.4 + k % 2 * 0.6, Math.sin(a) * 1.3), 1, 0, 0, 0, 0,
                        new Particle.DustOptions(Color.fromRGB(hue.getRed(), hue.getGreen(), hue.getBlue()), 1.4f));
            }
            for (Racer o : race.order) {
                if (o == r || o.kart == null || o.finished) continue;
                if (near(o.kart.location(), c, 1.9, 1.5)
                        && shieldBumped.getOrDefault(o.id, -1L) <= tick) {
                    shieldBumped.put(o.id, tick + 30);
                    spin(o, r, race.settings().bananaStunTicks, "hit-shield", "feed-shield");
                }
            }
        }
    }

    /** Blinds every racer ahead of you; false if there is nobody ahead. */
    private boolean smoke(Racer r) {
        List<Racer> ahead = new ArrayList<>();
        for (Racer o : race.order)
            if (o != r && !o.finished && o.kart != null && o.position > 0 && o.position < r.position)
                ahead.add(o);
        if (ahead.isEmpty()) {   // nobody ahead to blind: refund
            Player p = r.player();
            if (p != null) Text.send(p, race.messages().component("no-target"));
            return false;
        }
        Location from = r.kart.location();
        from.getWorld().playSound(from, Sound.ENTITY_SPLASH_POTION_THROW, 1, 0.7f);
        for (Racer o : ahead) {
            // A shield skips the blinding entirely; a bot still gets the cloud of particles but no
            // potion effect.
            if (blocked(o)) continue;
            Location at = o.kart.location().add(0, 1.2, 0);
            at.getWorld().spawnParticle(Particle.SQUID_INK, at, 40, 0.8, 0.6, 0.8, 0.03);
            at.getWorld().spawnParticle(Particle.LARGE_SMOKE, at, 24, 0.9, 0.6, 0.9, 0.02);
            Player p = o.player();
            if (p == null) continue;
            // Blindness at level 0 with ambient, particles and icon all off, lasting smokeTicks.
            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS,
                    race.settings().smokeTicks, 0, false, false, false));
            p.playSound(p.getLocation(), Sound.ENTITY_SQUID_SQUIRT, 1, 0.8f);
            Text.send(p, race.messages().component("hit-smoke", "owner", r.name));
        }
        // The feed line is posted and the item spent even when every racer ahead was shielded.
        race.feed(race.messages().plain("feed-smoke", "owner", r.name));
        return true;
    }

    /** Throws everyone in your radius — not just ahead — out of control. */
    private void horn(Racer r) {
        Location c = r.kart.location();
        World w = c.getWorld();
        double reach = race.settings().hornRadius;
        // The wave is drawn as 48 cloud points, 7.5 degrees apart, on a circle at hornRadius.
        w.playSound(c, Sound.ITEM_GOAT_HORN_SOUND_0, 2, 1.4f);
        w.spawnParticle(Particle.SONIC_BOOM, c.clone().add(0, 1, 0), 1);
        for (int k = 0; k < 48; k++) {
            double a = k * Math.PI / 24;   // shockwave ring
            w.spawnParticle(Particle.CLOUD, c.clone().add(Math.cos(a) * reach, 0.5, Math.sin(a) * reach),
                    1, 0, 0, 0, 0.02);
        }
        for (Racer o : new ArrayList<>(race.order)) {
            if (o == r || o.kart == null || o.finished) continue;
            // A shield pop here means that racer is neither pushed nor told, but the wave still
            // clears items near them below.
            if (near(o.kart.location(), c, reach, 3.0) && !blocked(o)) {
                Vector away = o.kart.location().toVector().subtract(c.toVector()).setY(0);
                if (away.lengthSquared() < 1e-4) away = new Vector(1, 0, 0);
                // The push is 7 horizontally away from the horn plus 2.5 upward; a kart exactly at
                // the centre is pushed along +x.
                away.normalize().multiply(7).setY(2.5);
                race.plugin.driving().stun(o.kart, race.settings().hornStunTicks);
                o.kart.applyImpulse(away, ThreadLocalRandom.current().nextBoolean() ? 180 : -180);
                Player p = o.player();
                if (p != null) Text.send(p, race.messages().component("hit-horn", "owner", r.name));
                race.feed(race.messages().plain("feed-horn", "victim", o.name, "owner", r.name));
            }
        }
        // The wave also clears bananas, decoys, orbs and rockets in reach,
        // and drones hunting you nearby.
        double clear = reach + 1.0;
        while (clearNear(bananas, b -> b.display(), b -> b.at(), c, clear)) {}
        while (clearNear(decoys, d -> d.display(), d -> d.at(), c, clear)) {}
        Iterator<Orb> oi = orbs.iterator();
        while (oi.hasNext()) {
            Orb o = oi.next();
            if (near(new Location(w, o.x, o.ground, o.z), c, clear, 3.0)) {
                o.display.remove(); oi.remove();
            }
        }
        Iterator<Rocket> ri = rockets.iterator();
        while (ri.hasNext()) {
            Rocket k = ri.next();
            if (near(k.pos.toLocation(w), c, clear, 6.0)) {
                w.spawnParticle(Particle.EXPLOSION, k.pos.toLocation(w), 1);
                k.display.remove(); ri.remove();
            }
        }
        Iterator<Drone> di = drones.iterator();
        while (di.hasNext()) {
            Drone d = di.next();
            // Only drones hunting the horn user within 14 blocks in full 3D distance are
            // destroyed; drones after other racers are left alone.
            if (d.target == r && d.pos.distance(c.toVector()) <= 14) {
                w.spawnParticle(Particle.EXPLOSION, d.pos.toLocation(w), 1);
                d.display.remove(); di.remove();
            }
        }
    }

    /** Shocks and slows every other racer and wipes their items. */
    private void surge(Racer r) {
        // Every other racer with a kart who is still racing and not shielded loses their item, a
        // running roulette and any overdrive.
        for (Racer o : race.order) {
            if (o == r || o.kart == null || o.finished || blocked(o)) continue;
            // No free rides: whatever they were holding is gone.
            o.item = null;
            o.itemUses = 0;
            o.roulette = 0;
            o.overdriveUntil = 0;
            race.showItem(o);
            // A brief stun, then the slow.
            race.plugin.driving().stun(o.kart, 8);
            race.plugin.driving().slow(o.kart, race.settings().surgeTicks, race.settings().surgeSlow);
            Location at = o.kart.location().add(0, 1, 0);
            at.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, at, 40, 0.7, 0.7, 0.7, 0.2);
            Player p = o.player();
            if (p == null) continue;
            p.playSound(p.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.2f);
            Text.send(p, race.messages().component("hit-surge", "owner", r.name));
        }
        // The user's own sound and the feed line play even when no other racer was affected.
        Location at = r.kart.location();
        at.getWorld().playSound(at, Sound.BLOCK_BEACON_DEACTIVATE, 1, 2.0f);
        race.feed(race.messages().plain("feed-surge", "owner", r.name));
    }

    /* =====================================================================
     * Utilities
     * ===================================================================== */

    /** Radial + vertical proximity in one world. */
    private static boolean near(Location a, Location b, double across, double up) {
        // Compares squared horizontal distance with across squared: offsets of 1 and 1 give 2,
        // inside a 1.8 radius (3.24); the vertical gap is checked separately against up.
        if (a.getWorld() != b.getWorld()) return false;
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz <= across * across && Math.abs(a.getY() - b.getY()) <= up;
    }

    private ItemDisplay spawn(Location at, String item, float scale) {
        // The consumer runs before the entity enters the world, so it is never seen without its
        // item, tag and settings.
        return at.getWorld().spawn(at, ItemDisplay.class, d -> {
            d.setItemStack(race.content().item(item));
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            // Non-persistent displays are not saved with their chunk, which is why the tick
            // methods re-spawn displays that have gone invalid.
            d.setPersistent(false);
            d.addScoreboardTag(TAG);
            d.setBillboard(Display.Billboard.FIXED);
            // A 2-tick teleport duration lets clients smooth the per-tick teleports of moving
            // items.
            d.setTeleportDuration(2);
            d.setViewRange(1.5f);
            // A scale of 1 keeps the default transformation; boxes use 0.8 and drones 1.3.
            if (scale != 1f) d.setTransformation(new Transformation(new Vector3f(),
                    new AxisAngle4f(), new Vector3f(scale, scale, scale),
                    new AxisAngle4f()));
        });
    }
}
