// Stand-in for RP Engine: a screen transition's name and its phases in ticks.
package ai.resourcepack.engine.api;

public record TransitionInfo(String name, int inTicks, int holdTicks, int outTicks) {
}
