package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToIntFunction;

/**
 * The animation model as pure math: how paths, cameras, zooms and shakes are sampled at a tick.
 *
 * <p>A path is a list of keys at absolute ticks. Between two keys sits a shaping
 * curve, and the curve, not the position, is what gives a move its feel: a smooth
 * cubic settles into each end, a linear one slides in and stops dead, an out one
 * kicks hard and arrives gently. A zoom moves the camera along its own view line,
 * and a shake adds a short decaying jitter on top.
 */
public final class Sampler {

    private Sampler() {
    }

    /** A position and where the nose points. */
    public record Pose(double[] pos, double yaw, double pitch) {
    }

    /** A yaw and pitch, degrees. */
    public record Angles(double yaw, double pitch) {
    }

    private record Segment(int i, double u) {
    }

    // === easing ===

    /** One of the six shaping curves, applied to a 0-to-1 progress value. */
    public static double ease(String kind, double u) {
        // Progress is clamped so every curve stays within 0 to 1. A null or unknown kind falls
        // back to "smooth".
        double x = Math.min(1.0, Math.max(0.0, u));
        return switch (kind == null ? "smooth" : kind) {
            case "linear" -> x;
            case "in" -> x * x;
            case "out" -> 1 - (1 - x) * (1 - x);
            // hold the earlier key until the next one is reached
            case "step" -> 0.0;
            // Smootherstep: flat in both slope and curvature at each end. At 0.5 it gives 0.5.
            case "smoother" -> x * x * x * (x * (x * 6 - 15) + 10);
            default -> x * x * (3 - 2 * x); // "smooth"
        };
    }

    /** Fold an angle delta into ±180 so yaw takes the short way round. */
    public static double wrapDegrees(double a) {
        // Java's % keeps the sign of the dividend, hence the fix-up below. For example, -190 gives
        // -10, then 350, then 170. And 190 gives 10, then -170.
        double d = (a + 180) % 360;
        if (d < 0)
            d += 360;
        return d - 180;
    }

    private static double lerp(double a, double b, double u) {
        return a + (b - a) * u;
    }

    /** Uniform Catmull-Rom, so a smooth path passes through its keys. */
    static double catmull(double p0, double p1, double p2, double p3, double u) {
        double u2 = u * u, u3 = u2 * u;
        // This gives p1 at u = 0 and p2 at u = 1, so the path passes through its keys.
        return 0.5 * (2 * p1 + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * u3);
    }

    // === timeline primitives ===

    private static Segment segment(int[] times, double t) {
        int n = times.length;
        // A single key hits this branch, because its first and last ticks are the same. Callers
        // return early on an empty list.
        if (t <= times[0])
            return new Segment(0, 0.0);
        if (t >= times[n - 1])
            return new Segment(n - 1, 0.0);
        int i = 0;
        // By here t lies strictly inside the key range. Stopping at n - 2 keeps i + 1 a valid
        // index.
        while (i < n - 2 && times[i + 1] <= t)
            i++;
        int span = times[i + 1] - times[i];
        // Two keys on the same tick give a zero span, and u becomes 0 rather than a division by
        // zero.
        return new Segment(i, span > 0 ? (t - times[i]) / span : 0.0);
    }

    /** The non-null keys of a track, sorted by tick. */
    public static <T> List<T> ordered(List<T> keys, ToIntFunction<T> tick) {
        List<T> list = new ArrayList<>();
        if (keys != null)
            for (T k : keys)
                if (k != null)
                    list.add(k);
        // List.sort is stable, so keys on the same tick keep their input order.
        list.sort(Comparator.comparingInt(tick));
        return list;
    }

    private static List<SceneWire.Key> orderedKeys(List<SceneWire.Key> keys) {
        return ordered(keys, k -> k.t);
    }

    /**
     * A key's position, or the origin when its pos vector is missing or too short, so a bad key can never
     * throw.
     */
    private static double[] pos(SceneWire.Key k) {
        return (k.pos != null && k.pos.length >= 3) ? k.pos : new double[3];
    }

    /** Sample a position and facing track at a tick, or null if it has no keys. */
    public static Pose samplePath(List<SceneWire.Key> keys, double t, boolean smooth) {
        List<SceneWire.Key> list = orderedKeys(keys);
        if (list.isEmpty())
            return null;
        int[] times = new int[list.size()];
        for (int k = 0; k < times.length; k++)
            times[k] = list.get(k).t;
        Segment s = segment(times, t);
        int i = s.i();
        double u = s.u();
        SceneWire.Key a = list.get(i);
        double[] ap = pos(a);
        // Past the last key, or exactly on a key, the pose is that key. The position is copied so
        // a caller cannot change the key.
        if (i >= list.size() - 1 || u <= 0) {
            return new Pose(new double[]{ap[0], ap[1], ap[2]}, a.yaw, a.pitch);
        }
        SceneWire.Key b = list.get(i + 1);
        double[] bp = pos(b);
        // The earlier key's curve shapes the whole segment, so "step" holds key a until tick b.
        double e = ease(a.ease, u);
        double[] out;
        // Catmull-Rom needs a neighbour on each side. At the ends the end key stands in for the
        // missing neighbour.
        if (smooth && list.size() > 2) {
            double[] p0 = pos(list.get(Math.max(0, i - 1)));
            double[] p3 = pos(list.get(Math.min(list.size() - 1, i + 2)));
            out = new double[]{catmull(p0[0], ap[0], bp[0], p3[0], e), catmull(p0[1], ap[1], bp[1], p3[1], e),
                    catmull(p0[2], ap[2], bp[2], p3[2], e)};
        } else {
            out = new double[]{lerp(ap[0], bp[0], e), lerp(ap[1], bp[1], e), lerp(ap[2], bp[2], e)};
        }
        // yaw turns the short way round between the two keys
        double yaw = a.yaw + wrapDegrees(b.yaw - a.yaw) * e;
        double pitch = lerp(a.pitch, b.pitch, e);
        return new Pose(out, yaw, pitch);
    }

    /** The zoom offset, 0 where there are no keys. */
    public static double sampleZoom(List<SceneWire.Zoom> keys, double t) {
        List<SceneWire.Zoom> list = ordered(keys, z -> z.t);
        if (list.isEmpty())
            return 0;
        int[] times = new int[list.size()];
        for (int k = 0; k < times.length; k++)
            times[k] = list.get(k).t;
        Segment s = segment(times, t);
        SceneWire.Zoom a = list.get(s.i());
        if (s.i() >= list.size() - 1 || s.u() <= 0)
            return a.value;
        return lerp(a.value, list.get(s.i() + 1).value, ease(a.ease, s.u()));
    }

    /** How fast a track is moving over the ground at a tick, in blocks per second. */
    public static double pathSpeed(List<SceneWire.Key> keys, double t, boolean smooth) {
        Pose before = samplePath(keys, t - 1, smooth);
        Pose after = samplePath(keys, t + 1, smooth);
        if (before == null || after == null)
            return 0;
        double dx = after.pos()[0] - before.pos()[0];
        double dz = after.pos()[2] - before.pos()[2];
        // The two samples are 2 ticks apart, and there are 20 ticks per second, so the distance
        // times 10 is blocks per second. For example, 0.5 blocks in 2 ticks is 5 blocks per
        // second. Height change is ignored.
        return Math.hypot(dx, dz) * 10;
    }

    /** The yaw and pitch that make a ray from the given vector point that way. */
    public static Angles lookAngles(double dx, double dy, double dz) {
        double flat = Math.hypot(dx, dz);
        // Yaw 0 faces +z and yaw 90 faces -x. A positive pitch looks down. This is the inverse of
        // forward().
        double yaw = flat < 1.0e-9 ? 0 : Math.atan2(-dx, dz) * 180 / Math.PI;
        double pitch = (flat < 1.0e-9 && Math.abs(dy) < 1.0e-9) ? 0 : -Math.atan2(dy, flat) * 180 / Math.PI;
        return new Angles(yaw, pitch);
    }

    /** The unit view ray for a yaw and pitch. */
    public static double[] forward(double yaw, double pitch) {
        double y = yaw * Math.PI / 180, p = pitch * Math.PI / 180;
        // For example, forward(90, 0) is (-1, 0, 0) and forward(0, -90) is (0, 1, 0).
        return new double[]{-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)};
    }

    /** Whether an actor exists on stage at a tick. */
    public static boolean actorPresent(SceneWire.Actor actor, double t) {
        // The spawn tick is inclusive and the despawn tick is exclusive.
        return t >= actor.spawn && (actor.despawn == null || t < actor.despawn);
    }

    /**
 * The actor's sampled pose at a tick. When it faces its path, the yaw follows the direction of travel
 * measured one tick either side, unless it is nearly standing still.
 */
    public static Pose actorPose(SceneWire.Actor actor, double t) {
        Pose pose = samplePath(actor.path, t, actor.smooth);
        if (pose == null || !actor.facePath)
            return pose;
        Pose before = samplePath(actor.path, t - 1, actor.smooth);
        Pose after = samplePath(actor.path, t + 1, actor.smooth);
        if (before == null || after == null)
            return pose;
        double dx = after.pos()[0] - before.pos()[0];
        double dz = after.pos()[2] - before.pos()[2];
        // below the threshold the actor counts as standing still, so the facing holds the key's value
        if (Math.hypot(dx, dz) * 10 < FACE_PATH_MIN_SPEED)
            return pose;
        // Yaw follows travel and pitch stays at the key's value.
        return new Pose(pose.pos(), lookAngles(dx, 0, dz).yaw(), pose.pitch());
    }

    // === tuning ===

    /** Blocks per second below which a path counts as standing still, so a pause holds its facing. */
    public static final double FACE_PATH_MIN_SPEED = 0.2;
    /** The stride rate for a speed in blocks per second. */
    public static double strideRate(double speed) {
        return Gait.strideRate(speed);
    }
    /** Per path, the accumulated stride seconds at each whole tick. */
    private static final Map<List<SceneWire.Key>, double[]> STRIDE_CLOCKS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Samples averaged over a lag window. */
    public static final int LAG_SAMPLES = 9;

    /**
     * The legs' clock at {@code t}: the stride rate summed over the ticks walked, or plain seconds when
     * stride matching is off.
     */
    public static double strideSeconds(SceneWire.Actor actor, double t) {
        // With no matching, the legs run on plain seconds at 20 ticks per second. A negative tick
        // gives a negative time.
        if (!actor.strideMatch || t <= 0 || actor.path == null)
            return t / 20.0;
        int whole = (int) Math.floor(t);
        double[] at = STRIDE_CLOCKS.get(actor.path);
        int have = at == null ? 0 : at.length;
        if (have <= whole) {
            // The cache grows to at least double its old length, so a tick moving forward one step
            // at a time does not rebuild the array every call. Entries already computed are
            // copied, never recomputed.
            double[] grown = new double[Math.max(whole + 1, have * 2)];
            if (at != null)
                System.arraycopy(at, 0, grown, 0, have);
            // Tick 0 stays at zero. Each later tick adds the stride rate at the tick before it
            // divided by 20 ticks per second. At a steady rate of 2, tick 10 holds 1.0.
            for (int tick = Math.max(1, have); tick < grown.length; tick++)
                grown[tick] = grown[tick - 1] + strideRate(pathSpeed(actor.path, tick - 1, actor.smooth)) / 20.0;
            at = grown;
            STRIDE_CLOCKS.put(actor.path, at);
        }
        // The part past the last whole tick uses the rate at that tick, so the clock is continuous
        // between whole ticks.
        return at[whole] + (t - whole) * strideRate(pathSpeed(actor.path, whole, actor.smooth)) / 20.0;
    }

    /** The newest key at or before a tick, null before the first. */
    public static <T> T latest(List<T> list, double t, ToIntFunction<T> tick) {
        T found = null;
        for (T item : ordered(list, tick)) {
            // The list is sorted, so the scan stops at the first later key. On tied ticks, the
            // later one in input order wins.
            if (tick.applyAsInt(item) <= t)
                found = item;
            else
                break;
        }
        return found;
    }

    /** The summed shake offset at a tick in degrees, zero between bursts. */
    public static Angles shakeAt(List<SceneWire.Shake> shakes, double t) {
        double yaw = 0, pitch = 0;
        if (shakes != null)
            for (SceneWire.Shake s : shakes) {
                if (s == null)
                    continue;
                double dt = t - s.t;
                // A burst covers its start tick up to, but not including, start plus length. A
                // zero or negative length never shakes.
                if (dt < 0 || dt >= s.length || s.length <= 0)
                    continue;
                // Strength decays linearly to nothing. Strength 4 with length 10 gives 2 at five
                // ticks in.
                double k = s.strength * (1 - dt / s.length);
                // Different rates and a phase offset keep yaw and pitch from moving in lockstep.
                yaw += k * Math.sin(dt * 2.1);
                pitch += k * Math.sin(dt * 2.9 + 1.3);
            }
        return new Angles(yaw, pitch);
    }

    // === scene resolution ===
    /** A sampled world point: where to look, and what facing that point sits at (for follow/lag offsets). */
    private record Point(double[] pos, double yaw) {

    }

    static SceneWire.Actor actor(SceneWire.Scene scene, String id) {
        if (scene.actors == null || id == null)
            return null;
        for (SceneWire.Actor a : scene.actors)
            if (a != null && id.equals(a.id))
                return a;
        return null;
    }

    static SceneWire.Camera camera(SceneWire.Scene scene, String id) {
        if (scene.cameras == null || id == null)
            return null;
        for (SceneWire.Camera c : scene.cameras)
            if (c != null && id.equals(c.id))
                return c;
        return null;
    }

    /** A point on an actor's body at a tick, raised by the given height. */
    private static Point actorPoint(SceneWire.Scene scene, String id, double t, double height) {
        SceneWire.Actor actor = actor(scene, id);
        if (actor == null)
            return null;
        Pose pose = actorPose(actor, t);
        if (pose == null)
            return null;
        return new Point(new double[]{pose.pos()[0], pose.pos()[1] + height, pose.pos()[2]}, pose.yaw());
    }

    /** A point on an actor's body, averaged over a trailing window so a moving aim drags instead of whipping. */
    private static Point laggedPoint(SceneWire.Scene scene, String id, double t, double height, double lag) {
        Point now = actorPoint(scene, id, t, height);
        if (now == null || lag <= 0)
            return now;
        double[] sum = new double[3];
        int n = 0;
        for (int k = 0; k < LAG_SAMPLES; k++) {
            // Nine samples run evenly from t back to t minus lag. With a lag of 8 they sit one
            // tick apart. The k = 0 sample repeats the point already found non-null, so n is at
            // least 1.
            Point p = actorPoint(scene, id, t - lag * k / (double) (LAG_SAMPLES - 1), height);
            if (p == null)
                continue;
            sum[0] += p.pos()[0];
            sum[1] += p.pos()[1];
            sum[2] += p.pos()[2];
            n++;
        }
        // Only the position is averaged. The facing stays at the current tick's value.
        return new Point(new double[]{sum[0] / n, sum[1] / n, sum[2] / n}, now.yaw());
    }

    /** A camera's full pose at a tick, including follow, zoom and shake, or null on an empty path. */
    public static Pose cameraPose(SceneWire.Scene scene, SceneWire.Camera camera, double t) {
        Pose pose = samplePath(camera.path, t, camera.smooth);
        SceneWire.CameraTarget target = latest(camera.target, t, c -> c.t);
        if (target != null && target.actor != null) {
            // The default aim height of 1.6 matches the eye height used for head looks.
            double height = target.height != null ? target.height : 1.6;
            Point point = laggedPoint(scene, target.actor, t, height, target.lag != null ? target.lag : 0);
            if (point != null) {
                // Follow mode places the eye itself, so it works even when the camera's path has
                // no keys. Other modes need a path pose to aim from.
                if ("follow".equals(target.mode)) {
                    // park the eye at the offset in the subject's own frame and look back at it
                    double[] o = target.offset != null && target.offset.length >= 3 ? target.offset
                            : new double[]{0, 0.5, -4};
                    double y = point.yaw() * Math.PI / 180;
                    // The offset's x runs along the subject's side axis and its z along its
                    // facing. The default puts the eye 4 blocks behind and 0.5 above.
                    double rx = -Math.cos(y), rz = -Math.sin(y);
                    double fx = -Math.sin(y), fz = Math.cos(y);
                    double[] p = {point.pos()[0] + o[0] * rx + o[2] * fx, point.pos()[1] + o[1],
                            point.pos()[2] + o[0] * rz + o[2] * fz};
                    Angles look = lookAngles(point.pos()[0] - p[0], point.pos()[1] - p[1], point.pos()[2] - p[2]);
                    pose = new Pose(p, look.yaw(), look.pitch());
                } else if (pose != null) {
                    // keep the path's position, aim at the subject
                    Angles look = lookAngles(point.pos()[0] - pose.pos()[0], point.pos()[1] - pose.pos()[1],
                            point.pos()[2] - pose.pos()[2]);
                    pose = new Pose(pose.pos(), look.yaw(), look.pitch());
                }
            }
        }
        if (pose == null)
            return null;
        double zoom = sampleZoom(camera.zoom, t);
        // A positive zoom moves the eye forward along its view line, and a negative one pulls it
        // back.
        if (zoom != 0) {
            double[] f = forward(pose.yaw(), pose.pitch());
            pose = new Pose(new double[]{pose.pos()[0] + f[0] * zoom, pose.pos()[1] + f[1] * zoom,
                    pose.pos()[2] + f[2] * zoom}, pose.yaw(), pose.pitch());
        }
        // shake goes on top, with pitch clamped to straight up or down
        Angles shake = shakeAt(camera.shake, t);
        // Yaw is left unwrapped. Only pitch is limited.
        return new Pose(pose.pos(), pose.yaw() + shake.yaw(),
                Math.max(-90, Math.min(90, pose.pitch() + shake.pitch())));
    }

    /**
 * The camera pose a take shows at a tick. Within a shot's blend window the pose eases from the previous
 * shot's camera to the current one, so movement carries through the cut.
 */
    public static Pose livePose(SceneWire.Scene scene, double t) {
        List<SceneWire.Shot> shots = ordered(scene.shots, s -> s.t);
        int at = -1;
        for (int i = 0; i < shots.size(); i++)
            if (shots.get(i).t <= t)
                at = i;
        SceneWire.Camera cam = liveCamera(scene, t);
        Pose to = cam != null ? cameraPose(scene, cam, t) : null;
        SceneWire.Shot shot = at >= 0 ? shots.get(at) : null;
        int blend = shot != null && shot.blend != null ? shot.blend : 0;
        // Blending starts at the shot's tick and lasts blend ticks. The first shot has nothing
        // before it to blend from.
        if (to == null || shot == null || at == 0 || blend <= 0 || t >= shot.t + blend)
            return to;
        SceneWire.Camera prevCam = camera(scene, shots.get(at - 1).camera);
        // The previous camera is sampled at the current tick, so it keeps moving through the
        // blend.
        Pose from = prevCam != null ? cameraPose(scene, prevCam, t) : null;
        if (from == null)
            return to;
        // With a blend of 10, five ticks in gives 0.5, which the smooth curve leaves at 0.5.
        double u = ease("smooth", (t - shot.t) / blend);
        return new Pose(new double[]{lerp(from.pos()[0], to.pos()[0], u), lerp(from.pos()[1], to.pos()[1], u),
                lerp(from.pos()[2], to.pos()[2], u)}, from.yaw() + wrapDegrees(to.yaw() - from.yaw()) * u,
                lerp(from.pitch(), to.pitch(), u));
    }

    /**
 * The camera a take sees at a tick: the latest cut at or before the time, or the first cut before any has
 * landed, falling back to the scene's first camera when the cut's camera is not found.
 */
    public static SceneWire.Camera liveCamera(SceneWire.Scene scene, double t) {
        SceneWire.Shot shot = latest(scene.shots, t, s -> s.t);
        if (shot == null) {
            List<SceneWire.Shot> all = ordered(scene.shots, s -> s.t);
            shot = all.isEmpty() ? null : all.get(0);
        }
        String id = shot == null ? null : shot.camera;
        SceneWire.Camera found = id != null ? camera(scene, id) : null;
        if (found != null)
            return found;
        return scene.cameras != null && !scene.cameras.isEmpty() ? scene.cameras.get(0) : null;
    }

    /**
 * The head's angles from the latest look key: toward a target actor or camera relative to the body, else
 * the key's explicit angles, or null when there is nothing to look at.
 */
    public static Angles headLook(SceneWire.Scene scene, SceneWire.Actor actor, double t) {
        SceneWire.Look look = latest(actor.look, t, l -> l.t);
        if (look == null)
            return null;
        Pose body = actorPose(actor, t);
        if (body == null)
            return null;
        if (look.target != null) {
            double[] point = null;
            // The target id is tried as an actor first and then as a camera. An actor wins if both
            // share the id.
            Point other = actorPoint(scene, look.target, t, 1.6);
            if (other != null) {
                point = other.pos();
            } else {
                SceneWire.Camera cam = camera(scene, look.target);
                Pose pose = cam != null ? cameraPose(scene, cam, t) : null;
                if (pose != null)
                    point = pose.pos();
            }
            if (point == null)
                return null;
            double[] eye = {body.pos()[0], body.pos()[1] + 1.6, body.pos()[2]};
            Angles want = lookAngles(point[0] - eye[0], point[1] - eye[1], point[2] - eye[2]);
            // clamp to the head's comfortable travel so a target behind the shoulder twists rather than spins
            double yaw = Math.max(-75, Math.min(75, wrapDegrees(want.yaw() - body.yaw())));
            return new Angles(yaw, Math.max(-60, Math.min(60, want.pitch())));
        }
        // A key giving only one angle leaves the other at 0.
        if (look.yaw != null || look.pitch != null)
            return new Angles(look.yaw != null ? look.yaw : 0, look.pitch != null ? look.pitch : 0);
        return null;
    }
}
