/*
 * Immutable, range-checked settings read from a vehicle definition's vehicle-status addon node.
 * The constructor reads each key with a default and clamps it to a fixed range, so out-of-range or
 * non-finite values never reach the damage code. of returns empty when the vehicle or its info is
 * missing, when the addon node is absent, or when the node sets enabled to false.
 */
package ai.resourcepack.addons.vehiclestatus;

import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Vehicle;

import java.util.List;
import java.util.Optional;

final class StatusSettings {
    static final String ID = "vehicle-status";

    final double maxHealth;
    final double durability;
    final double damageMultiplier;
    final double minimumSeverity;
    final double disabledPercent;
    final boolean disableAtThreshold;
    final List<String> detachableParts;
    final List<String> wheelParts;
    final double detachSeverity;
    final double wheelDetachSeverity;
    final long debrisTicks;
    final double crashForceMultiplier;
    final double mechanicalDamage;
    final double zoneMultiplier;
    final boolean showStatus;
    final long statusTicks;
    final String statusFormat;

    private StatusSettings(DefinitionNode node) {
        maxHealth = number(node, "max-health", 100.0, 1.0, 100_000.0);
        durability = number(node, "durability", 1.0, 0.1, 10.0);
        damageMultiplier = number(node, "damage-multiplier", 0.45, 0.0, 20.0);
        minimumSeverity = number(node, "minimum-collision-severity", 3.5, 0.0, 60.0);
        // A percentage from 0 to 100, not a fraction.
        disabledPercent = number(node, "disabled-health-percent", 0.0, 0.0, 100.0);
        disableAtThreshold = node.bool("disable-at-threshold").orElse(true);
        detachableParts = parts(node, "detachable-parts");
        wheelParts = parts(node, "wheel-parts");
        detachSeverity = number(node, "part-detach-severity", 12.0, 0.0, 60.0);
        // Wheels never detach at a lower severity than other parts.
        wheelDetachSeverity = Math.max(detachSeverity, number(node,
                "wheel-detach-severity", detachSeverity * 1.5, 0.0, 90.0));
        // Seconds become server ticks at 20 per second, so 30 s is 600 ticks.
        debrisTicks = Math.round(number(node, "part-despawn-seconds", 30.0, 1.0, 600.0) * 20.0);
        // Clamped to 1–2, so crash force is never reduced.
        crashForceMultiplier = number(node, "crash-force-multiplier", 1.0, 1.0, 2.0);
        mechanicalDamage = number(node, "mechanical-damage", 1.0, 0.0, 2.0);
        zoneMultiplier = number(node, "region-damage-multiplier", 1.0, 0.0, 5.0);
        // A missing status section becomes an empty node, so every status default applies.
        DefinitionNode status = node.node("status").orElse(DefinitionNode.empty());
        showStatus = status.bool("enabled").orElse(false);
        // Floored at 5 ticks, which is the 0.25 s minimum.
        statusTicks = Math.max(5L, Math.round(number(status,
                "interval-seconds", 1.0, 0.25, 60.0) * 20.0));
        // The format is cut to 200 characters; blank or missing text uses the built-in template.
        statusFormat = status.string("format")
                .map(value -> value.length() > 200 ? value.substring(0, 200) : value)
                .filter(value -> !value.isBlank())
                .orElse("&cHealth {health}/{max_health} &7({health_percent}%) {state}");
    }

    static Optional<StatusSettings> of(Vehicle vehicle) {
        if (vehicle == null || vehicle.info() == null) {
            return Optional.empty();
        }
        // A present addon node counts as enabled unless it says otherwise.
        return vehicle.info().addon(ID)
                .filter(node -> node.bool("enabled").orElse(true))
                .map(StatusSettings::new);
    }

    boolean detachable(String bone) {
        return detachableParts.contains(bone);
    }

    private static List<String> parts(DefinitionNode node, String key) {
        // Blank entries and entries containing a newline are dropped, duplicates removed, and at
        // most 128 kept in their given order.
        return node.strings(key).stream()
                .filter(value -> !value.isBlank() && value.indexOf('\n') < 0)
                .distinct()
                .limit(128)
                .toList();
    }

    private static double number(DefinitionNode node, String key, double fallback,
                                 double min, double max) {
        // Non-finite values revert to the fallback before clamping.
        double value = node.decimal(key).orElse(fallback);
        if (!Double.isFinite(value)) {
            value = fallback;
        }
        return Math.max(min, Math.min(max, value));
    }
}
