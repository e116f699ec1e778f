// Stand-in for RP Engine: who sees a visual effect and what it follows.
package ai.resourcepack.engine.api;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public record VfxOptions(List<Player> audience, Entity follow) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Player> audience;
        private Entity follow;

        public Builder audience(List<Player> audience) { this.audience = audience; return this; }
        public Builder follow(Entity follow) { this.follow = follow; return this; }
        /** Where the effect sits from what it follows: right, up, forward. */
        public Builder offset(double right, double up, double forward) { return this; }
        public VfxOptions build() { return new VfxOptions(audience, follow); }
    }
}
