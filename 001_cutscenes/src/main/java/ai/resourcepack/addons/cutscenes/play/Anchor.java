package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;

/**
 * The set piece's relocation frame: a pure map from local scene coordinates to the live world.
 */
public record Anchor(double ox, double oy, double oz, double px, double py, double pz, double turn) {

    /** The frame placing the local origin at {@code min}, without rotation. */
    public static Anchor home(int[] min) {
        // With the pivot at 0 and no turn, world is min + local.
        return new Anchor(min[0], min[1], min[2], 0, 0, 0, 0);
    }

    /**
     * A frame pinning the scene's anchor point {@code a.pos} to the world point {@code (x,y,z)}. With
     * {@code settings.anchorTurn} the scene is also rotated by the difference between {@code yaw} and
     * the anchor's own yaw; otherwise it keeps its orientation.
     */
    public static Anchor at(SceneWire.Settings settings, double x, double y, double z, float yaw) {
        SceneWire.Placement a = settings.anchor;
        // The turn is wrapped: yaw 170 against an anchor yaw of -170 gives 340, which becomes -20.
        double turn = settings.anchorTurn ? wrap(yaw - a.yaw) : 0.0;
        return new Anchor(x, y, z, a.pos[0], a.pos[1], a.pos[2], turn);
    }

    /** Whether this scene has an anchor with a full position, so it can be placed anywhere. */
    public static boolean portable(SceneWire.Scene scene) {
        return scene.settings != null && scene.settings.anchor != null
                && scene.settings.anchor.pos != null && scene.settings.anchor.pos.length >= 3;
    }

    /** Carry a local position into the live world by this frame. */
    public double[] world(double[] pos) {
        // Offset from the pivot, rotate about the vertical axis, then add the world origin; pos
        // needs three entries.
        double dx = pos[0] - px, dy = pos[1] - py, dz = pos[2] - pz;
        if (turn != 0) {
            double r = Math.toRadians(turn), c = Math.cos(r), s = Math.sin(r);
            // With a turn of 90, local (1, 0, 0) becomes (0, 0, 1).
            double x = dx * c - dz * s, z = dx * s + dz * c;
            dx = x;
            dz = z;
        }
        return new double[] {ox + dx, oy + dy, oz + dz};
    }

    /** Carry a local yaw into the live world. With no turn it is the identity. */
    public float yaw(double yaw) {
        // The sum is not wrapped.
        return (float) (yaw + turn);
    }

    /** Shortest signed arc, in [-180, 180): -30 stays -30, never 330. */
    static double wrap(double d) {
        // Java % keeps the dividend's sign, so d is in (-360, 360) here. -190 becomes 170, and 540
        // becomes 180 and then -180.
        d %= 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
