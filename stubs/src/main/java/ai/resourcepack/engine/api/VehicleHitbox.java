// Stand-in for RP Engine: a vehicle's box, in blocks.
package ai.resourcepack.engine.api;

public record VehicleHitbox(double length, double width, double height) {
}
