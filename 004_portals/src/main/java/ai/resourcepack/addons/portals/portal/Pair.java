package ai.resourcepack.addons.portals.portal;

import ai.resourcepack.addons.portals.api.PortalPair;

import java.util.List;
import java.util.UUID;

/**
 * Two portals, and everything they were built with. The API's
 * {@link PortalPair}.
 */
public final class Pair implements PortalPair
{
    private final Portals portals;

    /**
     * A fresh random id each time a pair is built.
     */
    private final UUID id = UUID.randomUUID();
    private final UUID owner;

    private final Portal here, there;
    private final double size;

    /**
     * Changed afterwards through the API setters.
     */
    boolean sounds, travel;
    /** Opened as a window. */
    final boolean window;

    /** The tick the pair opened at, and how long it lasts. */
    final int openedTick, lifetime;

    int loopTick;

    /** Shut; stays shut until reopened. */
    boolean shut;

    /** How many times the pair has started closing, so an older close's delayed step can tell it is stale. */
    int closes;

    /** Taken away for good. */
    boolean removed;

    Pair(final Portals portals, final UUID owner, final Portal here, final Portal there,
         final double size, final int openedTick, final int lifetime,
         final boolean sounds, final boolean travel, final boolean window)
    {
        this.portals = portals;
        this.owner = owner;
        this.here = here;
        this.there = there;
        this.size = size;
        this.openedTick = openedTick;
        this.lifetime = lifetime;
        this.sounds = sounds;
        this.travel = travel;
        this.window = window;
        // Links the ends both ways so each partner() returns the other.
        here.pair(there);
        there.pair(here);
    }

    @Override
    public UUID id() { return this.id; }

    @Override
    public UUID owner() { return this.owner; }

    @Override
    public Portal here() { return this.here; }

    @Override
    public Portal there() { return this.there; }

    /**
     * Always here first, then there.
     */
    public List<Portal> both() { return List.of(this.here, this.there); }

    @Override
    public double size() { return this.size; }

    /** Whether the pair is shut. */
    public boolean isShut() { return this.shut; }

    /** Open: neither shut nor taken away. */
    @Override
    public boolean isOpen()
    {
        // Shut and removed are separate: a shut pair is still valid, while a removed one is
        // neither open nor valid.
        return !this.shut && !this.removed;
    }

    @Override
    public boolean isValid() { return !this.removed; }

    /**
     * Calls through the API pass no player on to Portals.
     */
    @Override
    public void open() { this.portals.reopen(this, null); }

    @Override
    public void shut() { this.portals.close(this, null); }

    @Override
    public void toggle() { this.portals.toggle(this, null); }

    @Override
    public void remove() { this.portals.takeAway(this, null); }

    /** Whether the pair carries things across. */
    @Override
    public boolean travel() { return this.travel; }

    @Override
    public void travel(final boolean on) { this.travel = on; }

    @Override
    public boolean sounds() { return this.sounds; }

    @Override
    public void sounds(final boolean on) { this.sounds = on; }

    /** Whether the pair was opened as a window. */
    public boolean window() { return this.window; }
}
