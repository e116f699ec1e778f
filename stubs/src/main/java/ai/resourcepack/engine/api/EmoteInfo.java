// Stand-in for RP Engine: what the engine knows of an emote.
package ai.resourcepack.engine.api;

public record EmoteInfo(String name, double length, boolean loop, boolean isGroup) {
}
