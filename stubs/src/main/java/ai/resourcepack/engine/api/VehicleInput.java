// Stand-in for RP Engine: the keys a vehicle's driver holds (throttle and steer from -1 to 1; steer < 0 is left).
package ai.resourcepack.engine.api;

public record VehicleInput(boolean keys, double throttle, double steer, boolean forward, boolean backward, boolean left,
                           boolean right, boolean jump, boolean sneak, boolean sprint) {
    /** Nothing held. */
    public static final VehicleInput NONE = new VehicleInput(false, 0, 0, false, false, false, false, false, false, false);
}
