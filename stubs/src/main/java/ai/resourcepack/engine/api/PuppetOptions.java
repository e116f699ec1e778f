// Stand-in for RP Engine: how a puppet is stood up (skin, who sees it, arms, name).
package ai.resourcepack.engine.api;

import java.util.List;

import org.bukkit.entity.Player;

public record PuppetOptions(String skin, List<Player> audience, boolean slim, String name) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String skin, name;
        private List<Player> audience;
        private boolean slim;

        public Builder skin(String skin) { this.skin = skin; return this; }
        /** Who sees the puppet; null is everyone. */
        public Builder audience(List<Player> audience) { this.audience = audience; return this; }
        public Builder slim(boolean slim) { this.slim = slim; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public PuppetOptions build() { return new PuppetOptions(skin, audience, slim, name); }
    }
}
