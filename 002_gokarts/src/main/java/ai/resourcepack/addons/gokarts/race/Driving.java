package ai.resourcepack.addons.gokarts.race;

import ai.resourcepack.addons.gokarts.GoKartsPlugin;
import ai.resourcepack.addons.gokarts.config.Settings;
import ai.resourcepack.addons.gokarts.content.Content;
import ai.resourcepack.addons.gokarts.track.PrefabBuilder;
import ai.resourcepack.addons.gokarts.track.Track;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VehicleInput;
import ai.resourcepack.engine.api.VehicleState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Drift, boost and jump.
 */
public final class Driving {

    /** What the character is doing in {@link State#act}. */
    private enum Act {

        BOOST("boost", 1), TRICK("trick", 2), SPINOUT("spinout", 3);

        /** The vehicle animation that plays it back. */
        final String animation;

        /** How conspicuous it is; a hit outranks a trick, a trick outranks a boost. */
        final int rank;

        Act(String animation, int rank) {
            this.animation = animation;
            this.rank = rank;
        }
    }

    /** Per-kart state that outlives a single tick. */
    static final class State {

        /** Ticks spent drifting; {@code -1} when not. */
        int driftTicks = -1;

        /** Current mini-turbo level, {@code 1..3}, or {@code 0}. */
        int driftLevel;

        /** Boost countdown; while it runs the speed cap is lifted. */
        int boostTicks;

        /** Countdown, in ticks, to the next pad boost. */
        int padCooldown;

        /** Countdown, in ticks, to the next jump pad. */
        int jumpCooldown;

        /** Last speed cap pushed to the engine, so it is not resent every tick. */
        double limit = Double.NaN;

        /** Whether the ground was icy when the handling was last set; {@code null} before that. */
        Boolean icy;

        /** Ticks since a launch, or {@code -1} outside a jump. */
        int launched = -1;

        /** Whether a trick is turned since launch. */
        boolean tricked;

        /** Whether the last tick saw the kart in the air. */
        boolean wasAirborne;

        /** Ticks left spun out. */
        int stunTicks;

        /** Ticks of shield left. */
        int shieldTicks;

        /** Speed added to the cruise speed while shielded, in blocks a second. */
        double shieldSpeed;

        /** Ticks left slowed. */
        int slowTicks;

        /** Share of the speed limit kept while slowed. */
        double slowShare = 1;

        /** The animation playing, or {@code null}. */
        Act act;

        /** Ticks left on it. */
        int actTicks;

        boolean drifting() {
            return driftTicks >= 0;
        }
    }

    /** Drift spark colours: blue, orange, violet. */
    private static final Color[] SPARKS = {
            Color.fromRGB(0x4FC3FF), Color.fromRGB(0xFF9D2E), Color.fromRGB(0xC86BFF)
    };

    /** Ticks the trick animation plays. */
    private static final int TRICK_TICKS = 12;

    /** Shortest spin-out animation, in ticks. */
    private static final int SPINOUT_TICKS = 24;

    private final GoKartsPlugin plugin;

    /** Driving state per kart, by vehicle id. */
    private final Map<java.util.UUID, State> states = new HashMap<>();

    public Driving(GoKartsPlugin plugin) {
        this.plugin = plugin;
    }

    private Settings settings() {
        return plugin.settings();
    }

    private Content content() {
        return plugin.content();
    }

    /** The driving state of a kart, created on demand. */
    State state(Vehicle v) {
        // forget() is what removes a state from this map. tickLoose also drops states no longer in
        // use.
        return states.computeIfAbsent(v.uniqueId(), k -> new State());
    }

    /** Whether the vehicle is this plugin's kart. */
    public static boolean isKart(Vehicle v) {
        ContentId id = v.id();
        return id.namespace().equals("gokarts") && KartColour.ofVehicle(id.path()) != null;
    }

    /**
     * Drives every kart whose driver is not in a race, and drops the states no
     * longer in use.
     */
    public void tickLoose() {
        if (!settings().tricksOutside) {
            // Outside races nothing is driven; only states of karts a race drives are kept.
            states.keySet().removeIf(id -> !plugin.races().drives(id));
            return;
        }
        Set<java.util.UUID> seen = new HashSet<>();
        for (Vehicle v : content().engine().vehicles().loaded()) {
            if (!isKart(v)) {
                continue;
            }
            // Karts without a driver, or with one in a race, are left alone here.
            Optional<Player> driver = v.driver();
            if (driver.isEmpty() || plugin.races().of(driver.get()) != null) {
                continue;
            }
            seen.add(v.uniqueId());
            tick(v, driver.get(), true);
            // The speed line on the action bar, every fourth tick.
            if (plugin.ticks() % 4 == 0) {
                speedLine(v, driver.get());
            }
        }
        // Drops the states of karts not driven this tick, unless a race still drives them.
        states.keySet().removeIf(id -> !seen.contains(id) && !plugin.races().drives(id));
    }

    /** The action-bar line in the open: speed, plus a boost or drift in progress. */
    private void speedLine(Vehicle v, Player driver) {
        State st = states.get(v.uniqueId());
        // Treats blocks a second as metres a second, so 10 reads as 36 km/h. abs keeps reversing
        // positive.
        String kmh = String.valueOf(Math.round(Math.abs(v.groundSpeed()) * 3.6));
        StringBuilder line = new StringBuilder(plugin.messages().raw("free-speed").replace("{speed}", kmh));
        if (st != null && st.boostTicks > 0) {
            line.append(plugin.messages().raw("free-boost"));
        } else if (st != null && st.drifting() && st.driftLevel > 0) {
            // Messages exist up to level 3.
            line.append(plugin.messages().raw("free-drift-" + Math.min(3, st.driftLevel)));
        }
        ai.resourcepack.addons.gokarts.text.Text.actionBar(driver, ai.resourcepack.addons.gokarts.text.Text.mm(line.toString()));
    }

    /**
     * Drives one kart for one tick: boost pads, jump pads, drifting, tricks, the
     * surface and the speed limit.
     */
    void tick(Vehicle v, Player driver, boolean free) {
        State st = state(v);
        Settings s = settings();
        VehicleInput in = v.input();
        boolean airborne = v.is(VehicleState.AIRBORNE);
        double speed = v.groundSpeed();
        Material under = under(v);

        if (st.padCooldown > 0) {
            st.padCooldown--;
        }
        if (st.jumpCooldown > 0) {
            st.jumpCooldown--;
        }

        // Spun out: no drifting, no tricks, no pads.
        if (st.stunTicks > 0) {
            st.stunTicks--;
            cancelDrift(st);
        } else if (v.isEnabled()) {
            drift(v, driver, st, in, airborne, speed);
            // Cooldowns drop before this check, so a pad fires again 12 ticks after the last one.
            if (!airborne && (under == s.boostPad || under == PrefabBuilder.PAD) && st.padCooldown == 0) {
                st.padCooldown = 12;
                boost(v, s.padBoost);
                content().vfx("gk_pad", v, driver);
            }
            // Needs more than 3 blocks a second of ground speed, and 20 ticks since the last
            // launch.
            if (st.jumpCooldown == 0 && speed > 3 && (onJumpPad(v, s.jumpPad) || onJumpPad(v, PrefabBuilder.JUMP))) {
                launch(v, driver, st);
            }
            trick(v, driver, st, in, airborne);
        }
        // Must come after trick(), which reads wasAirborne as the previous tick's value to spot
        // the landing.
        st.wasAirborne = airborne;

        // The handling is only sent when the ground turns icy or stops being so.
        boolean icy = !airborne && s.ice.contains(under);
        // The null test must come first, because comparing against a null Boolean would fail on
        // unboxing. It also makes the first tick always send the handling.
        if (st.icy == null || icy != st.icy) {
            st.icy = icy;
            v.setHandling(1.0, icy ? 0.55 : 1.0);
        }

        if (st.shieldTicks > 0) {
            st.shieldTicks--;
        }
        if (st.slowTicks > 0) {
            st.slowTicks--;
        }
        double limit;
        // A spin-out outranks a boost, a shield and off-road ground.
        if (st.stunTicks > 0) {
            limit = 1.5;
        } else if (st.boostTicks > 0) {
            // The boost countdown only runs here. While a kart is spun out, a boost set during the
            // spin-out stays frozen until the spin-out ends.
            st.boostTicks--;
            limit = 0;
            exhaust(v, st, driver);
        } else if (st.shieldTicks > 0) {
            limit = s.cruiseSpeed + st.shieldSpeed;
        } else if (!airborne && s.offroad.contains(under)) {
            limit = s.offroadSpeed;
        } else {
            limit = s.cruiseSpeed;
        }
        // Slowed: only a share of the limit is kept; an uncapped boost counts as 1.5x cruise.
        if (st.slowTicks > 0 && st.stunTicks == 0) {
            // A limit of 0 means uncapped, so it is first swapped for 1.5× cruise before the share
            // is taken. For example, cruise 20 and share 0.5 while boosting give 30 × 0.5 = 15. A
            // spun-out kart keeps its 1.5 as it is.
            limit = (limit == 0 ? s.cruiseSpeed * 1.5 : limit) * st.slowShare;
        }
        // Only sent on change.
        if (limit != st.limit) {
            st.limit = limit;
            v.setSpeedLimit(limit);
        }

        animate(v, st);
    }

    /**
     * Starts, holds and releases a drift. Mini-turbo levels grow the longer it is
     * held; releasing pays out the level earned, dropping below half the drift
     * speed cancels it.
     */
    private void drift(Vehicle v, Player driver, State st, VehicleInput in, boolean airborne, double speed) {
        Settings s = settings();
        boolean holding = in.keys() && in.jump();
        boolean steering = Math.abs(in.steer()) > 0.25;

        if (!st.drifting()) {
            // A drift starts when held while steering on the ground, fast enough and outside a jump.
            if (holding && steering && !airborne && speed >= s.driftMinSpeed && st.launched < 0) {
                st.driftTicks = 0;
                st.driftLevel = 0;
            }
            return;
        }
        if (!holding) {
            // Releasing a drift pays out the mini-turbo it earned.
            int level = Math.min(st.driftLevel, s.driftLevels.size());
            if (level > 0) {
                boost(v, s.driftLevels.get(level - 1).boost());
            }
            cancelDrift(st);
            return;
        }
        // Slowing under half of driftMinSpeed ends the drift with no payout.
        if (speed < s.driftMinSpeed * 0.5) {
            cancelDrift(st);
            return;
        }
        st.driftTicks++;
        // Work out the level the timer has reached.
        int level = 0;
        // Takes the highest level whose after() is reached, with later entries winning. For
        // example, afters 20, 45 and 80 with driftTicks 50 give level 2.
        for (int i = 0; i < s.driftLevels.size(); i++) {
            if (st.driftTicks >= s.driftLevels.get(i).after()) {
                level = i + 1;
            }
        }
        if (level > st.driftLevel) {
            st.driftLevel = level;
            // Only a rise in level sounds. The pitch climbs with level, so level 3 gives 0.9 + 0.6
            // = 1.5.
            content().sound(driver, "spark", 0.8f, 0.9f + 0.2f * level, Sound.BLOCK_AMETHYST_BLOCK_CHIME);
            content().vfx("gk_miniturbo_" + Math.min(3, level), v, driver);
        }
        // Sparks come every other tick.
        if (st.driftTicks % 2 == 0) {
            sparks(v, st.driftLevel);
        }
    }

    /**
     * Launches the kart from a jump pad. Over a track's landing ({@link #landingOf})
     * the throw is aimed at it; otherwise, with a gap ahead, it is sized to clear
     * the gap; else the kart is thrown forward at its speed plus the jump's.
     */
    private void launch(Vehicle v, Player driver, State st) {
        st.jumpCooldown = 20;
        st.launched = 0;
        st.tricked = false;
        Settings s = settings();
        double yaw = Math.toRadians(v.heading());
        Vector forward = new Vector(-Math.sin(yaw), 0, Math.cos(yaw));
        double speed = v.groundSpeed();
        double lift = s.jumpUp;

        Location at = v.location();
        Vector throwV = forward.clone().multiply(speed + s.jumpForward);
        double[] land = landingOf(at);
        // Without a landing, look for a gap ahead to clear.
        double[] gap = land == null ? gapAhead(at, forward) : null;
        if (land != null) {
            // Aim at the landing, at the speed that covers it in the flight time, clamped.
            Vector aim = new Vector(land[0] - at.getX(), 0, land[2] - at.getZ());
            double air = airTime(lift, at.getY() - land[1]);
            double reach = aim.length();
            if (reach > 1.0e-3) {
                // The throw is reach divided by flight time, held between 8 and jumpSpeed. When
                // jumpSpeed is under 8, the max wins and the throw is 8. For example, reach 20
                // over 1.0 s gives 20 before the clamp. Within a thousandth of a block of the
                // landing, the straight forward throw is kept so nothing is divided by zero.
                throwV = aim.multiply(1 / reach).multiply(Math.max(8, Math.min(s.jumpSpeed, reach / air)));
            }
        } else if (gap != null) {
            // Clear the gap plus the margin.
            double air = airTime(lift, gap[1]);
            throwV = forward.clone().multiply(Math.max(8, Math.min(s.jumpSpeed, (gap[0] + s.jumpMargin) / air)));
        }

        // Keeps the speed cap lifted for at least 24 ticks so the engine does not clip the throw.
        // NaN compares unequal to every value, so the next tick always resends its limit.
        st.boostTicks = Math.max(st.boostTicks, SPINOUT_TICKS);
        st.limit = Double.NaN;
        v.setSpeedLimit(0);
        // Replace the horizontal velocity with the throw and add the lift.
        Vector now = v.velocity();
        // The horizontal part cancels the current velocity and puts the throw in its place. The
        // vertical part adds lift on top of whatever vertical speed the kart already has.
        v.applyImpulse(new Vector(throwV.getX() - now.getX(), lift, throwV.getZ() - now.getZ()), 0);
        content().sound(v.location(), "boost", 0.8f, 1.3f, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH);
        content().vfx("gk_pad", v, driver);
    }

    /**
     * How long a leap rises {@code lift} blocks and falls {@code drop} back down.
     *
     * @param lift the rise, in blocks
     * @param drop the fall, in blocks, measured down
     * @return the flight time, in seconds
     */
    private static double airTime(double lift, double drop) {
        // Solves lift·t − GRAVITY·t²/2 = −drop for its positive root, with a drop below zero
        // counted as none. For example, lift 10 and drop 4 give (10 + √(100 + 224)) / 28 = (10 +
        // 18) / 28 = 1.0 s.
        return (lift + Math.sqrt(lift * lift + 2 * GRAVITY * Math.max(0, drop))) / GRAVITY;
    }

    /** The landing of a prefab track in the kart's world, if any; {@code null} otherwise. */
    private double[] landingOf(Location at) {
        for (Track t : plugin.tracks().all()) {
            if (t.prefab() == null || t.world() == null || !t.world().equals(at.getWorld())) {
                continue;
            }
            double[] land = t.landing(at.getX(), at.getZ(), settings().jumpMargin);
            if (land != null) {
                return land;
            }
        }
        return null;
    }

    /**
     * The gap dead ahead of a leap.
     *
     * @param at the kart
     * @param forward the way it faces
     * @return the distance to the gap's far side, and how far its top lies below the
     *         kart, or {@code null} when there is no such gap within reach
     */
    static double[] gapAhead(Location at, Vector forward) {
        double y0 = at.getY();
        boolean gone = false;
        // Steps in half-block stages out to PROBE. The first missing ground marks the gap's start,
        // and the next ground found marks its far side.
        for (double d = 0.5; d <= PROBE; d += 0.5) {
            double top = groundTop(at.getWorld(), at.getX() + forward.getX() * d, y0, at.getZ() + forward.getZ() * d);
            if (!gone) {
                if (Double.isNaN(top)) {
                    // Ground running out more than six blocks ahead is no gap to clear.
                    if (d > 6) {
                        return null;
                    }
                    gone = true;
                }
            } else if (!Double.isNaN(top)) {
                // The gap's far side is what the arc must be aimed to cross.
                return new double[] {d, y0 - top};
            }
        }
        return null;
    }

    /** How far ahead a gap is searched for, in blocks. */
    private static final double PROBE = 32.0;

    /**
     * The height of the block top underfoot at a point, searched a step above
     * through six below; {@code NaN} over open air or liquid, which has no top to
     * aim at.
     */
    private static double groundTop(World w, double x, double y0, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // For example, y0 64.2 searches blocks 65 down to 58.
        for (int y = (int) Math.floor(y0 + 0.9); y >= (int) Math.floor(y0 - 6); y--) {
            Block b = w.getBlockAt(bx, y, bz);
            if (b.getType().isSolid()) {
                return b.getBoundingBox().getMaxY();
            }
            // Liquid above any solid block ends the search, so water counts as part of a gap.
            if (b.isLiquid()) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    /** The gravity the leap is drawn under, in blocks per second squared. */
    private static final double GRAVITY = 28.0;

    /** Slowest horizontal throw of a planned leap, in blocks a second. */
    private static final double MIN_THROW = 8.0;

    /**
     * Tricking in the air. Pressing jump in the air after a launch does a trick;
     * landing with one done earns the trick boost.
     */
    private void trick(Vehicle v, Player driver, State st, VehicleInput in, boolean airborne) {
        if (st.launched < 0) {
            return;
        }
        st.launched++;
        // launched is already incremented, so the first tick that can trick is the third after the
        // launch. This keeps the trick apart from the press that was held on the pad.
        if (airborne && !st.tricked && in.keys() && in.jump() && st.launched > 2) {
            st.tricked = true;
            play(v, st, Act.TRICK, TRICK_TICKS);
            content().sound(driver, "spark", 1.0f, 1.6f, Sound.ENTITY_PLAYER_ATTACK_SWEEP);
            World w = v.location().getWorld();
            w.spawnParticle(Particle.FIREWORK, v.pointOn(0, 1, 0), 12, 0.4, 0.3, 0.4, 0.05);
        }
        // The first few ticks after a launch are ignored, while the kart may still read as
        // grounded. A landing ends the jump whether or not a trick was done.
        if (st.wasAirborne && !airborne && st.launched > 4) {
            if (st.tricked) {
                boost(v, settings().trickBoost);
                content().sound(driver, "item_got", 1.0f, 1.2f, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
            }
            st.launched = -1;
        } else if (st.launched > 100) {
            st.launched = -1;
        }
    }

    /** Stops a drift and with it the mini-turbo counting. */
    private static void cancelDrift(State st) {
        st.driftTicks = -1;
        st.driftLevel = 0;
    }

    /** Current mini-turbo level for the hud, or {@code 0}. */
    int driftLevel(Vehicle v) {
        State st = states.get(v.uniqueId());
        return st != null && st.drifting() ? Math.min(3, st.driftLevel) : 0;
    }

    /** Whether the kart is boosting. */
    boolean boosting(Vehicle v) {
        State st = states.get(v.uniqueId());
        return st != null && st.boostTicks > 0;
    }

    // --- Boosting --------------------------------------------------------

    /**
     * Boosts the kart: lifts the speed cap for a few ticks and pushes it forward.
     * Used by boost pads, mini-turbo release and tricks alike.
     */
    public void boost(Vehicle v, Settings.Boost b) {
        State st = state(v);
        // max keeps a longer boost that is already running. Setting the limit to 0 lifts the cap
        // at once, and NaN forces tick() to resend it.
        st.boostTicks = Math.max(st.boostTicks, b.ticks());
        st.limit = Double.NaN;
        v.setSpeedLimit(0);
        v.nudge(b.kick());
        content().sound(v.location(), "boost", 1.0f, 1.0f, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH);
        Player driver = v.driver().orElse(null);
        content().vfx("gk_boost", v, driver);
        play(v, st, Act.BOOST, b.ticks());
    }

    /**
     * Spins the kart out: no drift, boost or jump, and the speed capped low.
     */
    public void stun(Vehicle v, int ticks) {
        State st = state(v);
        // The spin-out also ends any boost, drift and jump, so a trick in the air earns nothing.
        st.stunTicks = Math.max(st.stunTicks, ticks);
        st.boostTicks = 0;
        cancelDrift(st);
        st.launched = -1;
        st.tricked = false;
        play(v, st, Act.SPINOUT, Math.max(SPINOUT_TICKS, ticks));
    }

    /**
     * Shields the kart for a spell: clears any spin-out and slowdown, and raises
     * the speed cap above the cruise speed while it lasts.
     *
     * @param ticks its length
     * @param extra speed held above the cruise, in blocks a second
     */
    public void shield(Vehicle v, int ticks, double extra) {
        State st = state(v);
        st.shieldTicks = Math.max(st.shieldTicks, ticks);
        // The latest call sets the extra speed, even when it is lower than the one running. The
        // spin-out animation is left to finish.
        st.shieldSpeed = extra;
        st.stunTicks = 0;
        st.slowTicks = 0;
    }

    /** Whether the kart is shielded. */
    public boolean shielded(Vehicle v) {
        State st = states.get(v.uniqueId());
        return st != null && st.shieldTicks > 0;
    }

    /**
     * Slows the kart for a spell without spinning it out.
     *
     * @param ticks its length
     * @param share of the speed limit the kart keeps
     */
    public void slow(Vehicle v, int ticks, double share) {
        State st = state(v);
        st.slowTicks = Math.max(st.slowTicks, ticks);
        // The latest share wins, whatever the length.
        st.slowShare = share;
    }

    /** Whether the kart is spun out. */
    public boolean stunned(Vehicle v) {
        State st = states.get(v.uniqueId());
        return st != null && st.stunTicks > 0;
    }

    /**
     * Plays an animation for {@code ticks} ticks, unless a higher-ranked one is
     * still running.
     */
    private static void play(Vehicle v, State st, Act act, int ticks) {
        // An equal or lower rank replaces the running animation and restarts it. Only a higher
        // rank that is still counting blocks a new one.
        if (st.act != null && st.actTicks > 0 && st.act.rank > act.rank) {
            return;
        }
        st.act = act;
        st.actTicks = ticks;
        v.perform(act.animation);
    }

    /**
     * Counts the running animation down; once it ends, a kart still boosting goes
     * back to the boost animation, any other comes to rest.
     */
    private static void animate(Vehicle v, State st) {
        if (st.act == null) {
            return;
        }
        // The decrement comes first, so an animation of 12 ticks ends on the 12th call.
        if (--st.actTicks > 0) {
            return;
        }
        // Once a trick or spin-out ends, the boost animation picks up for the boost ticks that are
        // left.
        if (st.act != Act.BOOST && st.boostTicks > 0) {
            st.act = Act.BOOST;
            st.actTicks = st.boostTicks;
            v.perform(Act.BOOST.animation);
            return;
        }
        st.act = null;
        v.rest();
    }

    /** Drops a kart's state when it leaves. */
    public void forget(Vehicle v) {
        states.remove(v.uniqueId());
    }

    // --- Helpers ---------------------------------------------------------

    /** Whether the kart is on a jump pad: the block under the wheels or the one it points into. */
    private static boolean onJumpPad(Vehicle v, Material pad) {
        Location l = v.location();
        // Tested at the kart and 0.8 blocks ahead of it.
        double yaw = Math.toRadians(v.heading());
        // With yaw in degrees, 0 faces +Z. For example, heading 90 puts the probe at (−0.8, 0).
        double ax = -Math.sin(yaw) * 0.8;
        double az = Math.cos(yaw) * 0.8;
        double[][] at = {{0, 0}, {ax, az}};
        for (double[] off : at) {
            int bx = (int) Math.floor(l.getX() + off[0]);
            int bz = (int) Math.floor(l.getZ() + off[1]);
            // Three heights around the wheels.
            for (double dy : new double[] {0.3, -0.2, -0.8}) {
                if (l.getWorld().getBlockAt(bx, (int) Math.floor(l.getY() + dy), bz).getType() == pad) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The block directly under the kart. */
    private static Material under(Vehicle v) {
        Location l = v.location();
        // Reads 0.2 below the feet, so a kart at y 64.0 reads block 63.
        return l.getWorld().getBlockAt(l.getBlockX(), (int) Math.floor(l.getY() - 0.2), l.getBlockZ()).getType();
    }

    /** Drift sparks behind the wheels, coloured by mini-turbo level. */
    private static void sparks(Vehicle v, int level) {
        Location l = v.location();
        if (level == 0) {
            // Smoke while the drift charges up, before the first level is reached.
            for (double side : new double[] {-0.6, 0.6}) {
                l.getWorld().spawnParticle(Particle.SMOKE, v.pointOn(side, 0.1, -0.7), 1, 0.05, 0.02, 0.05, 0.005);
            }
            return;
        }
        // level is 1 or more here, so the index runs 0..2.
        Particle.DustOptions dust = new Particle.DustOptions(SPARKS[Math.min(level, 3) - 1], 1.2f);
        for (double side : new double[] {-0.65, 0.65}) {
            l.getWorld().spawnParticle(Particle.DUST, v.pointOn(side, 0.12, -0.75), 3, 0.12, 0.05, 0.12, 0, dust);
            l.getWorld().spawnParticle(Particle.CRIT, v.pointOn(side, 0.1, -0.75), 1, 0.05, 0.02, 0.05, 0.15);
        }
    }

    /** A faint exhaust trail while a boost holds. */
    private void exhaust(Vehicle v, State st, Player driver) {
        // Counted on the boost countdown, so a puff comes every fifth tick.
        if (st.boostTicks % 5 == 0) {
            content().vfx("gk_exhaust", v, driver);
        }
    }

}
