// Stand-in for RP Engine: the mechanical damage a vehicle drives with (wheels, engine, steering, drag).
package ai.resourcepack.engine.api;

import java.util.EnumMap;
import java.util.Map;

public record VehicleDamage(Map<VehicleCorner, Double> wheels, double enginePower, double steeringSlack, double steeringPull,
                            double drag) {
    public static final VehicleDamage NONE = builder().build();

    public static Builder builder() {
        return new Builder();
    }

    /** True when nothing is damaged. */
    public boolean none() {
        return equals(NONE);
    }

    public static final class Builder {
        private final Map<VehicleCorner, Double> wheels = new EnumMap<>(VehicleCorner.class);
        private double enginePower = 1.0, steeringSlack, steeringPull, drag;

        private Builder() {
            for (VehicleCorner c : VehicleCorner.values()) wheels.put(c, 1.0);
        }

        public Builder wheel(VehicleCorner corner, double health) { wheels.put(corner, health); return this; }
        public Builder enginePower(double power) { enginePower = power; return this; }
        public Builder steeringSlack(double slack) { steeringSlack = slack; return this; }
        public Builder steeringPull(double pull) { steeringPull = pull; return this; }
        public Builder drag(double value) { drag = value; return this; }

        public VehicleDamage build() {
            return new VehicleDamage(java.util.Collections.unmodifiableMap(new EnumMap<>(wheels)), enginePower, steeringSlack, steeringPull, drag);
        }
    }
}
