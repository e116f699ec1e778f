package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The pure, deterministic clock behind one actor's on-screen figure: which animation (if any) is
 * showing at a scene-time, where it sits in its cycle, and - when nothing is scripted - which neutral
 * pose fills the gap. Everything is a function of scene-time plus the lengths of the animations it
 * might reference.
 */
public final class ActorClock {

    private ActorClock() {
    }

    /** How long one played emote runs: seconds per loop, and whether it loops. */
    public record Length(double seconds, boolean loop) {
    }

    /** The lengths of a scene's animations. */
    public interface Lengths {
        Length emote(String id); // resolve a player emote id, or null when unknown
        /** The duration of {@code emote} as played on {@code actor}. Null by default. */
        default Length animation(SceneWire.Actor actor, String emote) {
            return null;
        }
    }

    /** One slice of an actor's clock: the animation showing and the spot inside its cycle.
     *  {@code clip} is set for a scripted pose and null for the gait/neutral figure. */
    public record Showing(SceneWire.Clip clip, String emote, double seconds, double speed, boolean loop, int start) {
        /** The looping gait/neutral pose rather than a scripted clip. */
        public boolean gait() {
            return clip == null;
        }

        /** Whether another slice is the same cycle: same clip, emote, start and speed. */
        public boolean sameAs(Showing o) {
            // Clips are compared by identity, and elapsed seconds and loop are ignored, so two
            // slices of one running cycle match at any point in it.
            return o != null && clip == o.clip && Objects.equals(emote, o.emote) && start == o.start && speed == o.speed;
        }
    }

    /** A pose clip - an {@code emote} or a timed {@code pose}. */
    public static boolean isPoseClip(SceneWire.Clip c) {
        return c != null && ("emote".equals(c.kind) || "pose".equals(c.kind));
    }

    /** A pose's speed multiplier; a missing or non-positive speed means 1. */
    private static double speedOf(SceneWire.Clip c) {
        return (c.speed != null && c.speed > 0) ? c.speed : 1.0;
    }

    /** The pose clip showing on {@code a} at {@code t}, or null in the gaps. A loop runs until the next
     *  clip; a one-shot runs its own length, cut short by the next clip. */
    public static Showing clipAt(SceneWire.Actor a, double t, Lengths lengths) {
        List<SceneWire.Clip> list = new ArrayList<>();
        // Only pose clips count, in time order; the break below and the "next clip" cut both rely
        // on that order.
        for (SceneWire.Clip c : Sampler.ordered(a.clips, k -> k.t)) if (isPoseClip(c)) list.add(c);
        for (int i = 0; i < list.size(); i++) {
            SceneWire.Clip c = list.get(i);
            if (c.t > t) break;
            // The following pose clip's start ends this one; the last clip is never cut by
            // another.
            double next = i + 1 < list.size() ? list.get(i + 1).t : Double.POSITIVE_INFINITY;
            Length own = lengthOf(c, lengths);
            // The clip's own loop flag overrides the animation's.
            boolean loop = c.loop != null ? c.loop : own != null && own.loop();
            double speed = speedOf(c);
            double end = next; // a one-shot plays its full length; a loop is cut by the next clip
            // An explicit length is in ticks. Otherwise a one-shot runs its seconds at its speed,
            // turned into ticks: 2.0 s at speed 2 ends round(2 / 2 * 20) = 20 ticks after it
            // starts. Speed is floored at 0.05 against huge spans. A one-shot of unknown length
            // ends where it starts and never shows.
            if (c.length != null && c.length > 0) end = Math.min(next, c.t + c.length);
            else if (!loop) end = Math.min(next, c.t + Math.round((own == null ? 0.0 : own.seconds()) / Math.max(0.05, speed) * 20.0));
            if (t < c.t || t >= end) continue;
            // Ticks to seconds at 20 per second: 30 ticks in at speed 1.5 is 2.25 s.
            double into = (t - c.t) / 20.0 * speed; // faster = sooner along its own cycle
            double len = own == null ? 0.0 : own.seconds();
            // A loop wraps into its cycle and a one-shot holds its last frame; an unknown length
            // leaves the phase unwrapped.
            if (len > 0) into = loop ? into % len : Math.min(into, len);
            String emote = "emote".equals(c.kind) ? c.id : null; // only a player emote has a fixed animation
            // The start tick lets sameAs tell a repeat of the same emote apart, so it restarts its
            // cycle.
            return new Showing(c, emote, into, speed, loop, c.t);
        }
        return null;
    }

    /** How long one pose's animation runs: a timed {@code pose} carries its own length, an
     *  {@code emote} is looked up by its id. */
    private static Length lengthOf(SceneWire.Clip c, Lengths lengths) {
        if ("pose".equals(c.kind)) return c.pose == null ? null : new Length(c.pose.length, c.pose.loop);
        return c.id == null ? null : lengths.emote(c.id);
    }

    /** The posture this actor settles into between poses - its authored {@code base}, else one derived
     *  from its {@code stance}, or null when it has neither. */
    public static String restEmote(SceneWire.Actor a) {
        return (a.base != null && !a.base.isBlank()) ? a.base : Gait.stanceEmote(a.stance);
    }

    /** The figure an actor shows at {@code t}: a pose when one is playing, otherwise the looping gait
     *  chosen by its travelling speed, else its rest pose. Null when there is no rest pose and the
     *  actor's gait is {@code none}. */
    public static Showing figureAt(SceneWire.Actor a, double t, Lengths lengths) {
        Showing clip = clipAt(a, t, lengths);
        if (clip != null) return clip;
        boolean gait = !"none".equals(a.gait);
        // With gait "none" the speed is never sampled, so the actor never walks.
        double s = gait ? Sampler.pathSpeed(a.path, t, a.smooth) : 0.0;
        // "idle" is the last resort for a scene that has neither a base nor a stance to go by.
        String rest = restEmote(a);
        final String emote;
        double seconds;
        // Only at 0.4 or more does the travelling speed choose a gait emote; slower movement falls
        // back to the rest pose.
        if (gait && s >= 0.4) {
            emote = Gait.emoteFor(s);
            // The gait's phase follows the actor's walk, not scene time.
            seconds = Sampler.strideSeconds(a, t);
        } else if (rest != null) {
            emote = rest;
            seconds = t / 20.0;
        } else if (gait) {
            // Reached only when gait is on and there is neither a base nor a stance.
            emote = "cutscenes_idle";
            seconds = t / 20.0;
        } else {
            return null;
        }
        Length own = lengths.emote(emote); // null when unknown - the phase is then left unwrapped
        double len = own == null ? 0.0 : own.seconds();
        if (len > 0) seconds %= len;
        // Speed 1 and start 0 are fixed, so successive gait slices stay sameAs while the emote
        // holds.
        return new Showing(null, emote, seconds, 1.0, true, 0);
    }

    /**
     * A kind's natural span in ticks when none was given. {@code -1} is the static case: the effect
     * stands until removed. {@code 1} is the one-shot.
     */
    public static int defaultLength(String kind) {
        // A null kind is a one-tick one-shot.
        if (kind == null) return 1;
        return switch (kind) {
            case "hold", "ride", "name", "glow" -> -1; // static until removed
            case "swing", "hurt" -> 10;    // a half-second swipe, one shot
            case "animation", "state" -> 40; // a long reaction beat
            default -> 1;
        };
    }

    /**
     * The latest clip of {@code kind} - matching {@code hand} when one is given, a missing hand counting
     * as {@code main} - at or before {@code t}, held for its span. A positive {@code length} is a span in
     * ticks; otherwise the kind's {@link #defaultLength} applies, and a non-positive span holds forever.
     */
    public static SceneWire.Clip latestOf(SceneWire.Actor a, String kind, String hand, double t) {
        SceneWire.Clip found = null;
        for (SceneWire.Clip c : Sampler.ordered(a.clips, k -> k.t)) {
            if (c.t > t) break;
            // A null hand matches clips on any hand.
            if (!kind.equals(c.kind) || (hand != null && !hand.equals(c.hand == null ? "main" : c.hand))) continue;
            found = c;
        }
        if (found == null) return null;
        int len = found.length != null && found.length > 0 ? found.length : defaultLength(kind);
        // With no length a swing at tick 100 lasts 10 ticks: it shows through 109 and is gone at
        // 110.
        if (len > 0 && t >= found.t + len) return null; // a timed clip lapsed; a held one persists
        return found;
    }

    /**
     * The motion commanded on {@code a} at {@code t}: the latest {@code animation}/{@code state} clip
     * whose span (its {@code length}, else 40 ticks) still covers {@code t}.
     */
    public static SceneWire.Clip animationAt(SceneWire.Actor a, double t) {
        SceneWire.Clip found = null;
        for (SceneWire.Clip c : Sampler.ordered(a.clips, k -> k.t)) {
            if (c.t > t) break;
            if (!"animation".equals(c.kind) && !"state".equals(c.kind)) continue;
            int len = c.length != null && c.length > 0 ? c.length : 40;
            // A later clip that has already lapsed does not replace an earlier one still running.
            // An animation at tick 0 lasting 100 ticks still wins at tick 20 over a state at tick
            // 10 lasting 5.
            if (t < c.t + len) found = c;
        }
        return found;
    }

    /**
     * The nameplate text on {@code a} at {@code t}: the latest {@code name} clip's text (empty hides the
     * plate), else the actor's static {@code nameTag}, else null (no plate).
     */
    public static String nameAt(SceneWire.Actor a, double t) {
        SceneWire.Clip c = latestOf(a, "name", null, t);
        // An empty name clip hides the plate even when a nameTag is set.
        if (c != null) return (c.text == null || c.text.isEmpty()) ? null : c.text;
        return (a.nameTag == null || a.nameTag.isEmpty()) ? null : a.nameTag;
    }

    /**
     * Where a rider sits on a seat of the mounted ride: the seat's xz offset, scaled and rotated by the
     * vehicle's yaw, lifted by the seat's y. A null or short seat vector is x=z=0, y=0.5.
     */
    public static Sampler.Pose seatPose(Sampler.Pose vehicle, double[] seat, double scale) {
        double[] s = seat != null && seat.length >= 3 ? seat : new double[] {0.0, 0.5, 0.0};
        double k = scale > 0 ? scale : 1.0;
        // Convert the seat offset through the vehicle's yaw only. Forward = (-sin, cos).
        double y = vehicle.yaw() * Math.PI / 180.0;
        // At yaw 0, right is (-1, 0) and forward is (0, 1). Seat (1, 0.5, 2) at scale 1 lands at
        // vehicle + (-1, 0.5, 2).
        double rx = -Math.cos(y), rz = -Math.sin(y);
        double fx = -Math.sin(y), fz = Math.cos(y);
        double[] p = vehicle.pos();
        double[] pos = new double[] {
            p[0] + (s[0] * rx + s[2] * fx) * k,
            p[1] + s[1] * k,
            p[2] + (s[0] * rz + s[2] * fz) * k };
        // The rider faces the vehicle's yaw with zero pitch.
        return new Sampler.Pose(pos, vehicle.yaw(), 0.0);
    }
}
