// Stand-in for RP Engine: which face of a vehicle took a hit.
package ai.resourcepack.engine.api;

public enum VehicleImpactArea {
    FRONT, REAR, LEFT, RIGHT, UNDERSIDE, TOP
}
