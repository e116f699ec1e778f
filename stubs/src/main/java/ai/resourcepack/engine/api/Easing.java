// Stand-in for RP Engine: how a shader object's turn runs over its ticks.
package ai.resourcepack.engine.api;

public enum Easing {
    LINEAR
}
