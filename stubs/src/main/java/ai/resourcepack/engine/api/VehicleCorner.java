// Stand-in for RP Engine: the four corner zones of a vehicle (+x right, +z front).
package ai.resourcepack.engine.api;

public enum VehicleCorner {
    FRONT_LEFT(true, true), FRONT_RIGHT(true, false), REAR_LEFT(false, true), REAR_RIGHT(false, false);

    private final boolean front, left;

    VehicleCorner(boolean front, boolean left) {
        this.front = front;
        this.left = left;
    }

    public boolean front() { return front; }
    public boolean left() { return left; }

    /** The corner a local point lies in. */
    public static VehicleCorner of(double x, double z) {
        return z >= 0 ? (x < 0 ? FRONT_LEFT : FRONT_RIGHT) : (x < 0 ? REAR_LEFT : REAR_RIGHT);
    }
}
