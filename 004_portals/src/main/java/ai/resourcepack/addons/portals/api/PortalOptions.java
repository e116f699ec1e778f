package ai.resourcepack.addons.portals.api;

import java.util.UUID;

/**
 * The options of a portal.
 *
 * <p>Build one with {@link #builder()}.</p>
 *
 * @param size    the hole's edge, in blocks; <code>0</code> when not set
 * @param travel  whether the portal takes players through
 * @param sounds  whether opening and closing make their sound
 * @param window  whether the portal draws its view
 * @param lifetime ticks until the portal closes on its own; <code>-1</code>
 *                when not set
 * @param startShut whether it begins shut
 */
public record PortalOptions(
    UUID owner, double size, boolean sounds, boolean travel,
    boolean window, int lifetime, boolean startShut) {

    /** No owner. */
    public static final UUID NO_OWNER = new UUID(0L, 0L);

    /** The smallest portal hole size, in blocks. */
    public static final double MIN_SIZE = 2d;
    /** The largest portal hole size, in blocks. */
    public static final double MAX_SIZE = 12d;

    /** A new builder. */
    public static Builder builder() { return new Builder(); }

    /** Fluent construction of {@link PortalOptions}. */
    public static final class Builder {
        /**
         * The builder never holds a null owner; null is mapped to NO_OWNER.
         */
        private UUID owner = NO_OWNER;
        /**
         * 0 means unset. MIN_SIZE and MAX_SIZE are not applied anywhere in the builder.
         */
        private double size;
        /**
         * Sound, travel and view default to on; startShut defaults to false.
         */
        private boolean sounds = true, travel = true, window = true,
            startShut;
        /**
         * -1 means no lifetime was set.
         */
        private int lifetime = -1;

        /** The owner; {@code null} means {@link PortalOptions#NO_OWNER}. */
        public Builder owner(UUID owner) {
            this.owner = owner == null ? NO_OWNER : owner;
            return this;
        }

        /** The hole's edge in blocks. */
        public Builder size(double blocks) { this.size = blocks; return this; }

        /** Whether opening and closing make their sound. */
        public Builder sounds(boolean sounds) { this.sounds = sounds; return this; }

        /** Whether the portal takes players through. */
        public Builder travel(boolean travel) { this.travel = travel; return this; }

        /** Whether the portal draws its view. */
        public Builder window(boolean window) { this.window = window; return this; }

        /** Close after this many ticks. */
        public Builder lifetimeTicks(int ticks) { this.lifetime = ticks; return this; }

        /** Close after this many seconds (rounded to ticks). */
        public Builder lifetimeSeconds(double seconds) {
            // 20 ticks per second: 1.5 s gives 30 ticks, and 0.02 s rounds to 0.
            this.lifetime = (int) Math.round(seconds * 20d);
            return this;
        }

        /** Begin shut. */
        public Builder startShut(boolean startShut) {
            this.startShut = startShut;
            return this;
        }

        /** The options. */
        public PortalOptions build() {
            // No checks are made here. The builder can be reused, and each call makes a new
            // record.
            return new PortalOptions(owner, size, sounds, travel, window,
                lifetime, startShut);
        }
    }
}
