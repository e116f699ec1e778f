// Stand-in for RP Engine: what an item definition says (its name).
package ai.resourcepack.engine.api;

import java.util.Optional;

public record ItemInfo(Optional<String> name) {
}
