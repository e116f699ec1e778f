// Stand-in for RP Engine: a seat of a vehicle, as an offset from its origin (+x right, +y up, +z front).
package ai.resourcepack.engine.api;

public record VehicleSeat(double x, double y, double z) {
}
