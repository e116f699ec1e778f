// Stand-in for RP Engine: what a vehicle is doing (moving, turning, reversing, airborne, standing idle).
package ai.resourcepack.engine.api;

public enum VehicleState {
    IDLE, MOVING, TURNING, REVERSING, AIRBORNE
}
