// Stand-in for RP Engine: what a sound definition says (the sound event it plays, its length in seconds).
package ai.resourcepack.engine.api;

public record SoundInfo(String event, double length) {
}
