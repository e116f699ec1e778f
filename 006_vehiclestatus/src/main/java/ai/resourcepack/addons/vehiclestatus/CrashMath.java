/*
 * Pure static formulas for vehicle collisions, with no shared state. severity turns relative
 * speed, velocity change and momentum per unit mass into one number, and squareness scales it by
 * impact angle. The damage methods then charge only the part of that severity above a gate: a
 * quadratic amount for health and linear amounts for zones and parts. contactPoint supplies a
 * hitbox face point when no usable point is reported, and extraVelocity derives a capped push from
 * a crash-force multiplier.
 */
package ai.resourcepack.addons.vehiclestatus;

import ai.resourcepack.engine.api.VehicleHitbox;
import ai.resourcepack.engine.api.VehicleImpactArea;

import org.bukkit.util.Vector;

final class CrashMath {
    /**
     * A fully grazing hit (squareness 0) keeps 55% of its raw severity, and a square hit keeps all
     * of it.
     */
    private static final double GLANCE = 0.55;
    private static final double ZONE_RATE = 0.045;
    private static final double PART_RATE = 0.05;
    private static final double ZONE_COMPOUNDING = 0.80;
    private static final double PART_COMPOUNDING = 0.60;
    private static final double WHEEL_TOUGHNESS = 0.60;

    private CrashMath() {
    }

    /**
     * The gate drops as damage rises, by up to 65% at damage 1, but never below floor + 0.5; base
     * 12, damage 0.5, floor 3.5 gives max(4.0, 8.1) = 8.1.
     */
    static double detachGate(double base, double damage, double floor) {
        return Math.max(floor + 0.5, base * (1.0 - 0.65 * clamp01(damage)));
    }

    /**
     * Zero below the rupture level or at exposure under 0.25; otherwise the squared severity ratio
     * is scaled by exposure and 1.75 and capped at 3, so severity 20, rupture 10, exposure 1 gives
     * 7, capped to 3.
     */
    static double ruptureDamage(double severity, double rupture, double exposure) {
        if (severity < rupture || exposure < 0.25) {
            return 0;
        }
        double ratio = severity / Math.max(1, rupture);
        return Math.min(3.0, ratio * ratio * clamp01(exposure) * 1.75);
    }

    static Vector contactPoint(Vector reported, VehicleImpactArea area, VehicleHitbox hitbox) {
        if (reported != null && reported.lengthSquared() > 1.0e-6) {
            return reported;
        }
        // Fallback points sit at the centre of the struck hitbox face, with front along +z and
        // left along -x; any other area maps to the origin.
        double length = hitbox.length() / 2;
        double width = hitbox.width() / 2;
        return switch (area) {
            case FRONT -> new Vector(0.0, 0.0, length);
            case REAR -> new Vector(0.0, 0.0, -length);
            case LEFT -> new Vector(-width, 0.0, 0.0);
            case RIGHT -> new Vector(width, 0.0, 0.0);
            case UNDERSIDE -> new Vector(0.0, -hitbox.height() / 2, 0.0);
            default -> new Vector();
        };
    }

    /**
     * Returns |cos| of the angle between velocity and surface normal, 1 for head-on and near 0 for
     * grazing; missing vectors, speeds up to 0.05 or a zero normal count as fully square.
     */
    static double squareness(Vector velocity, Vector normal) {
        if (velocity == null || normal == null) {
            return 1.0;
        }
        double speed = velocity.length();
        double gap = normal.length();
        if (speed <= 0.05 || gap <= 1.0e-6) {
            return 1.0;
        }
        double value = velocity.dot(normal) / (speed * gap);
        return Double.isFinite(value) ? Math.min(1.0, Math.abs(value)) : 1.0;
    }

    static double severity(double relative, double change, double momentum,
                           double mass, double squareness) {
        // Mass is floored at 0.1 so tiny masses cannot blow up the equivalent speed; relative 10,
        // change 8 and no momentum give raw 7.9, or 4.345 when grazing.
        double equivalentSpeed = momentum / Math.max(0.1, mass);
        double raw = 0.35 * relative + 0.55 * change + 0.35 * equivalentSpeed;
        double angled = raw * (GLANCE + (1.0 - GLANCE) * clamp01(squareness));
        return Double.isFinite(angled) ? Math.max(0.0, angled) : 0.0;
    }

    static double healthDamage(double severity, double gate, double mass,
                               double multiplier, VehicleImpactArea area) {
        // Severity 13.5 over gate 3.5 at mass 40 on the front gives 100 * 0.70 * 2 * 1.10 = 154,
        // times the multiplier.
        double over = Math.max(0.0, severity - gate);
        double massScale = Math.sqrt(Math.max(1.0, mass) / 10.0);
        double result = over * over * 0.70 * massScale * areaFactor(area)
                * Math.max(0.0, multiplier);
        return Double.isFinite(result) ? result : 0.0;
    }

    private static double areaFactor(VehicleImpactArea area) {
        return switch (area) {
            case FRONT -> 1.10;
            case REAR -> 0.85;
            case UNDERSIDE -> 1.25;
            default -> 1.0;
        };
    }

    /**
     * Linear in the excess over the gate; existing zone damage compounds it by up to 1.8x, so over
     * 10, exposure 1, existing 0.5 gives 10 * 0.045 * 1.4 = 0.63.
     */
    static double zoneDamage(double severity, double gate, double exposure, double existing) {
        double over = Math.max(0.0, severity - gate);
        double result = over * ZONE_RATE * clamp01(exposure)
                * (1.0 + ZONE_COMPOUNDING * clamp01(existing));
        return Double.isFinite(result) ? Math.max(0.0, result) : 0.0;
    }

    /**
     * Same shape as zoneDamage, further scaled by fragility and focus, with parts on a rolling
     * surface taking 60%.
     */
    static double partDamage(double severity, double gate, double exposure, double fragility,
                             double existing, double focus, boolean rollingSurface) {
        double over = Math.max(0.0, severity - gate);
        double result = over * PART_RATE * clamp01(exposure) * Math.max(0.0, fragility)
                * (1.0 + PART_COMPOUNDING * clamp01(existing)) * Math.max(0.0, focus)
                * (rollingSurface ? WHEEL_TOUGHNESS : 1.0);
        return Double.isFinite(result) ? Math.max(0.0, result) : 0.0;
    }

    static Vector extraVelocity(Vector change, double severity, double multiplier) {
        // Only the multiplier's excess over 1 adds velocity, so a multiplier of 1 yields a zero
        // vector.
        double extra = multiplier - 1.0;
        if (change == null || Math.abs(extra) < 1.0e-6) {
            return new Vector();
        }
        // Cloned so the caller's change vector is not scaled in place.
        Vector result = change.clone().multiply(extra);
        // The push is capped at 12 and at 0.75 * severity; change length 20 with multiplier 1.5
        // gives 10, cut to 6 when severity is 8.
        double cap = Math.min(12.0, severity * 0.75);
        if (result.length() > cap && result.length() > 1.0e-9) {
            result.normalize().multiply(cap);
        }
        return result;
    }

    private static double clamp01(double value) {
        // NaN and infinities count as 0 rather than propagating.
        if (!Double.isFinite(value)) {
            return 0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}
