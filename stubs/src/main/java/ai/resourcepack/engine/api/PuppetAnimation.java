// Stand-in for RP Engine: a keyframed animation a puppet can play: bone channels, the root's channels, length, loop.
package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Map;

public record PuppetAnimation(Map<String, Map<String, List<Keyframe>>> bones, Map<String, List<Keyframe>> root,
        double length, boolean loop) {
}
