// Stand-in for RP Engine: what a visual effect definition says (its name).
package ai.resourcepack.engine.api;

public record VfxInfo(String name) {
}
