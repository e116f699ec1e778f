// Stand-in for the Bukkit API (Minecraft server): how a firework bursts (shape, colours, fade, trail).
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    /**
     * Only two of Bukkit's five burst shapes exist here, and no flicker setting is kept.
     */
    public enum Type { BALL, BALL_LARGE }

    private final Type type;
    private final List<Color> colors, fades;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fades, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.fades = List.copyOf(fades);
        this.trail = trail;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>(), fades = new ArrayList<>();
        private boolean trail;

        public Builder with(Type type) { this.type = type; return this; }
        public Builder withColor(Color... colors) { this.colors.addAll(List.of(colors)); return this; }
        public Builder withFade(Color... colors) { this.fades.addAll(List.of(colors)); return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(type, colors, fades, trail);
        }
    }
}
