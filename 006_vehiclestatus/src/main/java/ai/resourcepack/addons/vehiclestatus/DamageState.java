/*
 * Mutable damage record for one vehicle: health, one 0–1 value per VehicleCorner, and 0–1 damage
 * per named bone, capped at 160 bones. The hurt methods add clamped amounts, and side and
 * conditionOf summarise them. asVehicleDamage combines this state with a VehicleLayout and
 * StatusSettings into the engine's VehicleDamage. encode and decode round-trip everything as text:
 * a version line, a health line, a line of space-separated zone values, then one "value bone" line
 * per part.
 */
package ai.resourcepack.addons.vehiclestatus;

import ai.resourcepack.engine.api.VehicleCorner;
import ai.resourcepack.engine.api.VehicleDamage;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class DamageState {
    /**
     * decode rejects any text whose first line differs from this and returns a fresh state
     * instead.
     */
    private static final String VERSION = "1";
    /**
     * Fractions at or above each constant select that tier in conditionOf.
     */
    static final double DAMAGED = 0.35;
    static final double CRITICAL = 0.7;
    static final double DESTROYED = 1.0;

    private double health;
    /**
     * Indexed by VehicleCorner ordinal; this order is also the order of the zone line in encode
     * and decode.
     */
    private final double[] zones = new double[VehicleCorner.values().length];
    /**
     * Insertion order is kept, so encode writes parts in the order they were first damaged.
     */
    private final Map<String, Double> parts = new LinkedHashMap<>();

    private DamageState(double health) {
        this.health = health;
    }

    static DamageState fresh(double maxHealth) {
        return new DamageState(maxHealth);
    }

    double health() {
        return health;
    }

    double zone(VehicleCorner corner) {
        return corner == null ? 0.0 : zones[corner.ordinal()];
    }

    double part(String bone) {
        Double value = bone == null ? null : parts.get(bone);
        return value == null ? 0.0 : value;
    }

    enum Side {
        FRONT, REAR, LEFT, RIGHT;

        /**
         * Every corner falls in exactly one of FRONT/REAR and one of LEFT/RIGHT.
         */
        boolean covers(VehicleCorner corner) {
            return switch (this) {
                case FRONT -> corner.front();
                case REAR -> !corner.front();
                case LEFT -> corner.left();
                case RIGHT -> !corner.left();
            };
        }
    }

    /**
     * The mean damage of all the layout zones on one side.
     */
    double side(Side side) {
        double sum = 0;
        int count = 0;
        for (VehicleCorner corner : VehicleCorner.values()) {
            if (!side.covers(corner)) {
                continue;
            }
            sum += zone(corner);
            count++;
        }
        // A side that covers no corners reports 0 instead of dividing by zero.
        return count == 0 ? 0 : sum / count;
    }

    enum Condition {
        HEALTHY, DAMAGED, CRITICAL, DESTROYED;

        /**
         * Compares by declaration order, HEALTHY lowest and DESTROYED highest.
         */
        boolean atLeast(Condition other) {
            return ordinal() >= other.ordinal();
        }
    }

    /**
     * Derive the named tier from a damage fraction using fixed thresholds.
     */
    static Condition conditionOf(double fraction) {
        // The negated test also sends NaN and negatives to HEALTHY; 0.5 gives DAMAGED and 0.7
        // gives CRITICAL.
        if (!(fraction > 0)) {
            return Condition.HEALTHY;
        }
        if (fraction >= DESTROYED) {
            return Condition.DESTROYED;
        }
        if (fraction >= CRITICAL) {
            return Condition.CRITICAL;
        }
        if (fraction >= DAMAGED) {
            return Condition.DAMAGED;
        }
        return Condition.HEALTHY;
    }

    void setHealth(double value, double maximum) {
        // Non-finite values clamp to 0 health.
        health = clamp(value, 0, maximum);
    }

    double hurtZone(VehicleCorner corner, double amount) {
        // A NaN, zero or negative amount changes nothing and just reports the current value, which
        // is 0 for a null corner.
        if (corner == null || !(amount > 0)) {
            return zone(corner);
        }
        zones[corner.ordinal()] = clamp(zones[corner.ordinal()] + amount, 0, 1);
        return zones[corner.ordinal()];
    }

    double hurtPart(String bone, double amount) {
        if (bone == null || bone.isBlank() || !(amount > 0)) {
            return part(bone);
        }
        // At most 160 damaged parts are tracked.
        if (!parts.containsKey(bone) && parts.size() >= 160) {
            // A new bone beyond the cap is not recorded and reports 0.
            return 0;
        }
        double value = clamp(part(bone) + amount, 0, 1);
        parts.put(bone, value);
        return value;
    }

    void clearPart(String bone) {
        parts.remove(bone);
    }

    /**
     * Render the continuous damage model as the discrete state the runtime's
     * mechanical model understands.
     */
    VehicleDamage asVehicleDamage(VehicleLayout layout, StatusSettings settings) {
        VehicleDamage.Builder builder = VehicleDamage.builder();
        boolean anyWheel = false;
        for (VehicleCorner corner : VehicleCorner.values()) {
            double worst = 0;
            boolean present = false;
            // The wheel fraction for a corner is 1 minus the worst damage of its wheels; corners
            // without wheels get no wheel entry.
            for (VehicleLayout.Component wheel : layout.wheelsAt(corner)) {
                present = true;
                // A detached wheel counts as fully destroyed.
                worst = Math.max(worst, wheel.detached() ? 1.0 : part(wheel.bone()));
            }
            if (present) {
                anyWheel = true;
                builder.wheel(corner, 1.0 - worst);
            }
        }
        double scarred = 0;
        for (VehicleCorner corner : VehicleCorner.values()) {
            scarred = Math.max(scarred, zone(corner));
        }
        // Engine power drops by up to 55% of mean front damage times mechanicalDamage; front zones
        // 0.5 and 1.0 at setting 1 give 1 - 0.4125 = 0.5875, while slack follows the worst zone
        // anywhere.
        builder.enginePower(1.0 - settings.mechanicalDamage * 0.55 * side(Side.FRONT))
                .steeringSlack(settings.mechanicalDamage * 0.70 * scarred);
        // Positive when the front right is worse than the front left; 0.6 - 0.2 at setting 1 gives
        // a pull of 3.6.
        double rightLoss = zone(VehicleCorner.FRONT_RIGHT) - zone(VehicleCorner.FRONT_LEFT);
        builder.steeringPull(rightLoss * settings.mechanicalDamage * 9.0);
        // Drag from scarring applies only to layouts with no wheels at all.
        if (!anyWheel) {
            builder.drag(scarred * settings.mechanicalDamage * 4.0);
        }
        return builder.build();
    }

    static DamageState decode(String encoded, double maxHealth) {
        DamageState state = fresh(maxHealth);
        if (encoded == null || encoded.isBlank()) {
            return state;
        }
        // -1 keeps empty trailing lines.
        String[] lines = encoded.split("\n", -1);
        if (lines.length < 3 || !VERSION.equals(lines[0].trim())) {
            return state;
        }
        // An unreadable health line keeps maxHealth; zones missing from a short line stay 0.
        state.health = clamp(number(lines[1], maxHealth), 0, maxHealth);
        String[] corners = lines[2].trim().split(" ");
        for (int i = 0; i < state.zones.length && i < corners.length; i++) {
            state.zones[i] = clamp(number(corners[i], 0), 0, 1);
        }
        for (int i = 3; i < lines.length; i++) {
            String line = lines[i];
            int space = line.indexOf(' ');
            // Skips lines with no space, a leading space or nothing after the space; only the
            // first space splits, so bone names may contain spaces.
            if (space <= 0 || space + 1 >= line.length()) {
                continue;
            }
            double value = clamp(number(line.substring(0, space), 0), 0, 1);
            String bone = line.substring(space + 1);
            // Zero-damage parts are dropped, and the 160-part cap holds for loaded data too.
            if (value > 0 && !bone.isBlank() && state.parts.size() < 160) {
                state.parts.put(bone, value);
            }
        }
        return state;
    }

    String encode() {
        StringBuilder out = new StringBuilder(64 + parts.size() * 24);
        // Fixed three decimals in Locale.ROOT keep '.' as the separator so decode can parse it
        // anywhere.
        out.append(VERSION).append('\n').append(round(health)).append('\n');
        for (int i = 0; i < zones.length; i++) {
            if (i > 0) {
                out.append(' ');
            }
            out.append(round(zones[i]));
        }
        for (Map.Entry<String, Double> entry : parts.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            out.append('\n').append(round(entry.getValue())).append(' ').append(entry.getKey());
        }
        return out.toString();
    }

    private static String round(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Unparsable or non-finite text gives the fallback.
     */
    private static double number(String text, double fallback) {
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double clamp(double value, double min, double max) {
        // Non-finite values fall to the lower bound.
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
