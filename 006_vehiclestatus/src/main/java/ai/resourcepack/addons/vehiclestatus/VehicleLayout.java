/*
 * VehicleLayout.of reads every named bone of a vehicle, records its offset and the corner given by
 * its x/z position, and flags it as a wheel if it is listed in the settings, or as detached if the
 * vehicle reports it gone. Wheels are also grouped by corner for asVehicleDamage-style lookups.
 * Reach, half the hitbox footprint diagonal, is the distance scale for both exposure methods, so
 * exposure reaches zero at 1.5 reach. fragility is a static name-based factor independent of any
 * layout.
 */
package ai.resourcepack.addons.vehiclestatus;

import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VehicleCorner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.util.Vector;

/**
 * An immutable snapshot of a vehicle's part offsets, grouped into corners,
 * used to turn collision points into per-part and per-corner exposure.
 */
final class VehicleLayout {
    /**
     * at is the part's offset from the vehicle origin.
     */
    record Component(String bone, Vector at, VehicleCorner corner, boolean wheel,
                     boolean detached) {
        double distanceTo(Vector point) {
            return at.distance(point);
        }
    }

    private final List<Component> components;
    private final Map<VehicleCorner, List<Component>> wheelsByCorner;
    /**
     * Half the hitbox footprint diagonal, never below 0.75.
     */
    private final double reach;

    private VehicleLayout(List<Component> components,
                          Map<VehicleCorner, List<Component>> wheelsByCorner, double reach) {
        this.components = components;
        this.wheelsByCorner = wheelsByCorner;
        this.reach = reach;
    }

    static VehicleLayout of(Vehicle vehicle, StatusSettings settings) {
        List<Component> found = new ArrayList<>();
        Map<VehicleCorner, List<Component>> wheels = new EnumMap<>(VehicleCorner.class);
        Set<String> gone = vehicle.detachedParts();
        Set<String> knownWheels = Set.copyOf(settings.wheelParts);
        for (String bone : vehicle.parts()) {
            if (bone == null || bone.isBlank()) {
                continue;
            }
            // Missing or non-finite offsets fall back to the vehicle origin.
            Vector at = finite(vehicle.partOffset(bone));
            Component component = new Component(bone, at, VehicleCorner.of(at.getX(), at.getZ()),
                    knownWheels.contains(bone), gone.contains(bone));
            found.add(component);
            if (component.wheel()) {
                wheels.computeIfAbsent(component.corner(), ignored -> new ArrayList<>()).add(component);
            }
        }
        // Footprint sides are floored at 0.5; a 2 x 4 hitbox gives reach hypot(2, 4) / 2 ≈ 2.24.
        double width = Math.max(0.5, vehicle.info().hitbox().width());
        double length = Math.max(0.5, vehicle.info().hitbox().length());
        double reach = Math.max(0.75, Math.hypot(width, length) / 2.0);
        return new VehicleLayout(List.copyOf(found), Map.copyOf(wheels), reach);
    }

    private static Vector finite(Vector at) {
        if (at == null || !Double.isFinite(at.getX()) || !Double.isFinite(at.getY())
                || !Double.isFinite(at.getZ())) {
            return new Vector();
        }
        return at;
    }

    /** Undetached components only. */
    List<Component> attached() {
        // Builds a new list on each call, so callers may modify it.
        List<Component> out = new ArrayList<>(components.size());
        for (Component component : components) {
            if (!component.detached()) {
                out.add(component);
            }
        }
        return out;
    }

    List<Component> components() {
        return components;
    }

    List<Component> wheelsAt(VehicleCorner corner) {
        // Corners without wheels yield an empty list, not null.
        return wheelsByCorner.getOrDefault(corner, List.of());
    }

    boolean hasWheels() {
        return !wheelsByCorner.isEmpty();
    }

    double reach() {
        return reach;
    }

    /**
     * Exposure falls off quadratically with distance from the collision point.
     */
    double exposure(Component component, Vector point) {
        // With reach 2, a part 1.5 away gets (1 - 0.5)^2 = 0.25, and anything 3 or more away gets
        // 0.
        double near = 1.0 - Math.min(1.0, component.distanceTo(point) / (reach * 1.5));
        return near * near;
    }

    double exposure(VehicleCorner corner, Vector point) {
        // Each corner is a point reach/2 along x and z, left at -x and front at +z; the hit
        // point's height is dropped so only horizontal distance counts.
        Vector at = new Vector((corner.left() ? -1 : 1) * reach * 0.5,
                0, (corner.front() ? 1 : -1) * reach * 0.5);
        double near = 1.0 - Math.min(1.0, at.distance(new Vector(point.getX(), 0, point.getZ()))
                / (reach * 1.5));
        return near * near;
    }

    /**
     * Estimates how easily a part breaks from words in its name; accessories
     * are more fragile than central body or frame parts.
     */
    static double fragility(String bone) {
        // Hyphens and underscores become spaces and groups are tested in order, first match
        // winning: "rear_bumper" gives 1.4, "headlight_bumper" 1.8, and unmatched names 1.0.
        String name = bone.toLowerCase(Locale.ROOT).replace('-', ' ').replace('_', ' ');
        if (contains(name, "mirror", "aerial", "antenna", "flag", "light", "lamp", "indicator")) {
            return 1.8;
        }
        if (contains(name, "bumper", "fender", "spoiler", "wing", "trim", "skirt", "exhaust")) {
            return 1.4;
        }
        if (contains(name, "door", "hood", "bonnet", "trunk", "boot", "hatch", "tailgate", "panel")) {
            return 1.1;
        }
        if (contains(name, "roof", "chassis", "frame", "body", "cab", "hull")) {
            return 0.45;
        }
        return 1.0;
    }

    private static boolean contains(String value, String... words) {
        for (String word : words) {
            if (value.contains(word)) {
                return true;
            }
        }
        return false;
    }

    Map<String, Component> byName() {
        // If bone names repeat, the later component replaces the earlier one.
        Map<String, Component> out = new LinkedHashMap<>();
        for (Component component : components) {
            out.put(component.bone(), component);
        }
        return out;
    }
}
