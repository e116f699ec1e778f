package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.config.Messages;
import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.team.Team;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The flags for capture the flag — take the enemy flag and bring it to your own. */
final class Flags {

    enum State { HOME, TAKEN, DROPPED }

    /**
     * The carrier is set only while the state is TAKEN. Every path that leaves TAKEN lifts the
     * carrier's effects and then clears it.
     */
    static final class Flag {
        final Team team;
        final Location home;
        State state = State.HOME;
        GamePlayer carrier;     // set when taken
        Location at;            // where it sits (home, on the body, or dropped)
        long returnAt;          // when a dropped flag heads home all by itself
        ItemDisplay display;

        Flag(Team team, Location home) {
            this.team = team;
            this.home = home;
            this.at = home.clone();
        }
    }

    /** What should be shouting on the hud right now. */
    record Event(String key, Team flag, long at) {}

    private final Game game;
    private final Map<Team, Flag> flags = new EnumMap<>(Team.class);
    /**
     * These are display scales. A standing flag is drawn 2.2 times item size, and one on a
     * carrier's back 1.3 times.
     */
    private static final float STANDING = 2.2f, CARRIED = 1.3f;
    private static NamespacedKey CARRY_KEY; // stamped on the carrier's speed; cleared by key — "carry"
    /**
     * The key is built on first use from the plugin of whichever game asks first, and every game
     * shares it after that.
     */
    private NamespacedKey carryKey() {
        if (CARRY_KEY == null) CARRY_KEY = new NamespacedKey(game.plugin, "carry");
        return CARRY_KEY;
    }
    Event last;

    Flags(Game game) { this.game = game; }

    /**
     * It clears first so a restart never leaves the last match's displays behind. A team the arena
     * gives no flag spot gets no entry, so lookups for it return null.
     */
    void start() {
        clear();
        for (Team t : Team.values()) {
            Location home = game.arena.flag(t);
            if (home == null) continue;
            Flag f = new Flag(t, home);
            // The display is set up inside the spawn callback. It is not persistent, so it is
            // never saved with the chunk.
            f.display = home.getWorld().spawn(home, ItemDisplay.class, e -> {
                e.setPersistent(false);
                e.setItemStack(game.content.item("flag_" + t.id()));
                e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                e.setTeleportDuration(1);
                e.setBrightness(new Display.Brightness(15, 15));
                e.addScoreboardTag("paintball");
            });
            standing(f);
            flags.put(t, f);
        }
    }

    void clear() {
        for (Flag f : flags.values()) {
            if (f.carrier != null) unburden(f.carrier);
            if (f.display != null && f.display.isValid()) f.display.remove();
        }
        flags.clear();
        last = null;
    }

    /**
     * A team with no flag on this map reads as HOME.
     */
    State state(Team t) { Flag f = flags.get(t); return f == null ? State.HOME : f.state; }

    /** Is this player carrying any flag right now? */
    boolean carrying(GamePlayer gp) {
        for (Flag f : flags.values()) if (f.carrier == gp) return true;
        return false;
    }

    /** The carrier lets go — the flag drops where they stood. */
    void drop(GamePlayer gp) {
        for (Flag f : flags.values()) {
            if (f.carrier != gp) continue;
            LivingEntity p = gp.body();
            Location where = p != null ? p.getLocation() : f.at;
            unburden(gp);
            f.carrier = null;
            f.state = State.DROPPED;
            f.at = ground(where);
            // The return time counts from the drop: dropped at tick 1000 with 600 return ticks, it
            // goes home at tick 1600.
            f.returnAt = game.now + game.settings().flagReturnTicks;
            standing(f);
            announce("ctf-dropped", "hud-flag-dropped", f.team, gp, Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f);
        }
    }

    /**
     * Taken flags only track their carrier. Home and dropped flags are checked against every live
     * player in reach.
     */
    void tick() {
        Settings s = game.settings();
        for (Flag f : flags.values()) {
            if (f.state == State.TAKEN) {
                follow(f);
            } else {
                if (f.state == State.DROPPED) {
                    // With flagReturnTicks at 0 or less, a dropped flag never goes home by itself
                    // and waits to be touched.
                    if (s.flagReturnTicks > 0 && game.now >= f.returnAt) {
                        home(f);
                        announce("ctf-returned-auto", "hud-flag-returned", f.team, null, Sound.BLOCK_BEACON_DEACTIVATE, 1.2f);
                        continue;
                    }
                    // a little dust so a dropped flag can be seen
                    if (game.now % 4 == 0) {
                        f.at.getWorld().spawnParticle(Particle.DUST, f.at.clone().add(0, 0.2, 0),
                                3, 0.25, 0.1, 0.25, 0, new Particle.DustOptions(f.team.paint().bukkitColor(), 1.2f));
                    }
                }
                spin(f);
                // Players are tried in game.active() order, so when several stand in reach, the
                // first one acts.
                for (GamePlayer gp : game.active()) {
                    if (!gp.alive || gp.team == null) continue;
                    LivingEntity p = gp.body();
                    if (p == null || !near(p.getLocation(), f.at, s.flagReach)) continue;
                    if (gp.team != f.team) {
                        // Someone already carrying a flag cannot pick up a second.
                        if (!carrying(gp)) take(f, gp, p);
                    } else if (f.state == State.DROPPED) {
                        home(f);
                        announce("ctf-returned", "hud-flag-returned", f.team, gp, Sound.BLOCK_BEACON_DEACTIVATE, 1.2f);
                    } else {
                        Flag theirs = carried(gp);
                        if (theirs != null) capture(gp, theirs);
                    }
                    if (game.phase != Game.Phase.LIVE) return; // a capture that ends the match and the next flag would tick a match that is gone
                    if (f.state != State.HOME && f.state != State.DROPPED) break; // this flag is taken; on to the next
                }
            }
        }
    }

    /** Where a team's flag is right now — on the carrier, where it fell, or home. Null if this map has no flag for that team. */
    Location at(Team team) {
        Flag f = flags.get(team);
        return f == null ? null : f.at.clone();
    }

    /** A team's home spot, wherever their flag is at the moment. */
    Location homeOf(Team team) {
        Flag f = flags.get(team);
        return f == null ? null : f.home.clone();
    }

    /** Who carries a team's flag right now, if anyone does. */
    GamePlayer carrierOf(Team team) {
        Flag f = flags.get(team);
        return f == null ? null : f.carrier;
    }

    private Flag carried(GamePlayer gp) {
        for (Flag f : flags.values()) if (f.carrier == gp) return f;
        return null;
    }

    private void take(Flag f, GamePlayer gp, LivingEntity p) {
        f.state = State.TAKEN;
        f.carrier = gp;
        Settings s = game.settings();
        if (s.carrierGlows) p.setGlowing(true);
        AttributeInstance speed = p.getAttribute(Attribute.MOVEMENT_SPEED);
        // A speed of exactly 1.0 adds nothing. The amount is speed minus 1 on a scalar multiply:
        // 0.8 gives -0.2, so the carrier moves at 0.8 times normal.
        if (speed != null && s.carrierSpeed != 1.0) {
            // a multiply on movement with a known key, so it can be lifted again
            speed.addModifier(new AttributeModifier(carryKey(), s.carrierSpeed - 1.0, AttributeModifier.Operation.MULTIPLY_SCALAR_1, EquipmentSlotGroup.ANY));
        }
        if (p instanceof Player player) game.aim(gp, player, false);   // no aiming while carrying
        follow(f);
        announce("ctf-taken", "hud-flag-taken", f.team, gp, Sound.BLOCK_NOTE_BLOCK_BELL, 1.4f);
    }

    private void capture(GamePlayer gp, Flag theirs) {
        Flag own = flags.get(gp.team);
        // A team with no flag on this map can always capture.
        if (game.settings().needOwnFlag && own != null && own.state != State.HOME) return; // yours must be home
        // The carrier is cleared right after unburdening, so home() below does not lift the
        // effects a second time.
        unburden(gp);
        theirs.carrier = null;
        home(theirs);                    // straight back — it must be stolen again
        gp.stats.captures++;
        LivingEntity p = gp.body();
        if (p != null) game.fx.firework(p.getLocation().add(0, 1, 0), gp.paint);
        announce("ctf-captured", "hud-flag-captured", theirs.team, gp, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f);
        // This comes last, after the announcement, because it may end the match. tick() checks for
        // that through the phase.
        game.captured(gp.team);
    }

    private void home(Flag f) {
        if (f.carrier != null) unburden(f.carrier);
        f.carrier = null;
        f.state = State.HOME;
        f.at = f.home.clone();
        standing(f);
    }

    /**
     * Glow is cleared even if carrierGlows never set it. Every modifier under the carry key is
     * removed, whatever its amount.
     */
    private void unburden(GamePlayer gp) {
        LivingEntity p = gp.body();
        if (p == null) return;
        p.setGlowing(false);
        AttributeInstance speed = p.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed == null) return;
        // It iterates a copy so that removing from the live set does not disturb the loop.
        for (AttributeModifier m : new ArrayList<>(speed.getModifiers())) {
            if (carryKey().equals(m.getKey())) speed.removeModifier(m);
        }
    }

    /** Ride on the carrier's back, pitch zeroed so the flag stays upright; drop it if the carrier is gone. */
    private void follow(Flag f) {
        GamePlayer gp = f.carrier;
        LivingEntity p = gp == null ? null : gp.body();
        // A TAKEN flag with no carrier is left untouched here.
        if (p == null || gp.left || !gp.alive) { if (gp != null) drop(gp); return; }
        Location body = p.getLocation();
        // just behind the carrier, on the horizontal
        Vector back = body.getDirection().setY(0);
        // Looking straight up or down leaves no horizontal part, so a fixed direction stands in
        // and normalize never sees a zero vector.
        if (back.lengthSquared() < 1e-6) back = new Vector(0, 0, 1);
        // This places the flag 0.35 blocks behind the carrier and 1.15 up from the feet.
        back.normalize().multiply(-0.35);
        Location at = body.clone().add(back).add(0, 1.15, 0);
        at.setPitch(0f);
        f.at = at;
        if (f.display == null || !f.display.isValid()) return;
        f.display.teleport(at);
        f.display.setTransformation(new Transformation(new Vector3f(0, 0.65f, 0),
                new Quaternionf().rotationZ(-0.15f), new Vector3f(CARRIED, CARRIED, CARRIED), new Quaternionf()));
        if (game.now % 3 == 0)
            p.getWorld().spawnParticle(Particle.DUST, at.clone().add(0, 1.3f, 0), 2, 0.15, 0.15, 0.15, 0,
                    new Particle.DustOptions(f.team.paint().bukkitColor(), 1.0f));
    }

    private void standing(Flag f) {
        if (f.display == null || !f.display.isValid()) return;
        Location at = f.at.clone();
        at.setPitch(0f);
        f.display.teleport(at);
        f.display.setTransformation(new Transformation(new Vector3f(0, 1.1f, 0),
                new Quaternionf(), new Vector3f(STANDING, STANDING, STANDING), new Quaternionf()));
    }

    private void spin(Flag f) {
        // It turns 3 degrees every other tick, which is 1.5 a tick and a full turn in 240 ticks.
        // The one-tick teleport duration set at spawn smooths each step.
        if (f.display == null || !f.display.isValid() || game.now % 2 != 0) return;
        Location at = f.display.getLocation();
        at.setYaw(at.getYaw() + 3f);
        f.display.teleport(at);
    }

    /**
     * This is a cylinder test: the flag must be within reach horizontally, and the player's feet
     * from 1.5 below to 2.5 above its base. Different worlds never count.
     */
    private static boolean near(Location who, Location flag, double reach) {
        if (who.getWorld() == null || !who.getWorld().equals(flag.getWorld())) return false;
        double dy = who.getY() - flag.getY();
        return dy > -1.5 && dy < 2.5
                && Math.hypot(who.getX() - flag.getX(), who.getZ() - flag.getZ()) <= reach;
    }

    /** Settle a point onto the block surface below it, so a dropped flag stands on the ground. */
    private static Location ground(Location at) {
        // The trace starts half a block up so a point just inside a block still lands on its top.
        // It looks at most 40 blocks down, through fluids and passable blocks. With no hit, the
        // point stays as it was.
        RayTraceResult hit = at.getWorld().rayTraceBlocks(at.clone().add(0, 0.5, 0),
                new Vector(0, -1, 0), 40, FluidCollisionMode.NEVER, true);
        Location out = hit != null ? hit.getHitPosition().toLocation(at.getWorld()) : at.clone();
        out.setYaw(at.getYaw());
        out.setPitch(0f);
        return out;
    }

    /** Tell the hud, the chat, and play a sound both ways — good news for one side is bad for the other. */
    private void announce(String chatKey, String hudKey, Team flag, GamePlayer who, Sound sound, float pitch) {
        // The event is kept for the hud, stamped with the tick it happened.
        last = new Event(hudKey, flag, game.now);
        Messages m = game.messages();
        String flagColour = flag.color().asHexString();
        game.broadcast(m.component(chatKey,
                "player", who == null ? "" : who.name,
                "colour", who == null || who.paint == null ? "#ffffff" : who.paint.color().asHexString(),
                "flag", m.name(flag),
                "flag_colour", flagColour));
        for (GamePlayer gp : game.active()) {
            Player p = gp.player();
            if (p == null) continue;
            boolean ours = gp.team == flag;
            // A return is good news for the flag's own team, while take, drop and capture are good
            // for everyone else. The other side hears the pitch at 0.7 times, so 1.4 becomes 0.98.
            boolean good = chatKey.startsWith("ctf-returned") ? ours : !ours;
            p.playSound(p.getLocation(), sound, 0.9f, good ? pitch : pitch * 0.7f);
        }
    }
}
