package ai.resourcepack.addons.portals.api;

import java.util.Objects;

import org.bukkit.Location;

/**
 * Where an end of a portal stands: the block it rests on and the
 * horizontal turn the portal faces.
 *
 * @param ground the block the portal rests on
 * @param yaw    the horizontal turn the portal faces
 */
public record PortalPlace(Location ground, float yaw) {

    /**
     * Every place is guaranteed a ground location with a world; a null world fails here.
     */
    public PortalPlace {
        Objects.requireNonNull(ground, "ground");
        Objects.requireNonNull(ground.getWorld(), "ground's world");
    }

    /** A portal standing on {@code ground}, facing {@code yaw}. */
    public static PortalPlace standing(Location ground, float yaw) {
        // The location is cloned, so later changes to the caller's object do not move the place.
        // The plain constructor keeps the caller's instance.
        return new PortalPlace(ground.clone(), yaw);
    }

    /**
     * A portal on {@code ground} facing {@code viewer}, using the game's
     * yaw convention.
     */
    public static PortalPlace facing(Location ground, Location viewer) {
        double dx = viewer.getX() - ground.getX();
        double dz = viewer.getZ() - ground.getZ();
        // Yaw points from ground to viewer and height is ignored. A viewer at +z gives 0°, and a
        // viewer at -x gives 90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return new PortalPlace(ground.clone(), yaw);
    }
}
