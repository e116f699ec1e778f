package ai.resourcepack.addons.portals.portal;

import ai.resourcepack.addons.portals.api.PortalEnd;
import ai.resourcepack.addons.portals.platform.Ticks;
import ai.resourcepack.engine.api.ShaderObject;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

/**
 * One end of a pair. Its size is a function of {@link Ticks ticks} since its
 * phase began.
 *
 * <p>It may carry a {@link ShaderObject} that renders it; the object is told
 * the current phase on every change.
 */
public final class Portal implements PortalEnd
{
    private final Frame frame;
    private ShaderObject object;
    /** The radius when fully open. */
    private final double ringRadius;
    private Portal partner;

    public enum Phase { OPENING, OPEN, CLOSING, CLOSED }
    private Phase phase = Phase.OPENING;
    /**
     * The clock starts at construction, so opening animates from then. phaseGameTime stays 0 until
     * the first transition.
     */
    private int phaseStart = Ticks.now();
    private long phaseGameTime; // Bukkit game-tick stamp of the last transition

    /** Fraction of the full radius the opening starts from and the closing ends at. */
    static final double DUST = 0.06;

    Portal(final Frame frame, final ShaderObject object, final double ringRadius)
    {
        this.frame = frame;
        this.object = object;
        this.ringRadius = ringRadius;
    }

    void pair(final Portal partner)
    {
        this.partner = partner;
    }

    @Override
    public Location middle()
    {
        return this.frame.middle();
    }

    @Override
    public BlockFace facing()
    {
        // The same order as Frame's direction table: 0 south, 1 west, 2 north, 3 east.
        return switch (this.frame.facing())
        {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    @Override
    public double hole() { return this.radius() * 2; }

    public Frame frame() { return this.frame; }

    public Portal partner() { return this.partner; }

    /** The rendered object; may be null. */
    public ShaderObject object() { return this.object; }

    /** Replace the rendered object. */
    void object(final ShaderObject object) { this.object = object; }

    /** The state name sent to the rendered object. */
    String stateName()
    {
        return switch (this.phase)
        {
            case OPENING -> "opening";
            case OPEN -> "open";
            case CLOSING -> "closing";
            case CLOSED -> "closed";
        };
    }

    public Phase phase() { return this.phase; }

    void phase(final Phase phase)
    {
        // Setting a phase restarts its clock even when the phase is unchanged.
        this.phase = phase;
        this.phaseStart = Ticks.now();
        this.phaseGameTime = this.frame.world().getGameTime();

        // Tell the rendered object which phase it is in.
        if (this.object != null && this.object.isValid())
            this.object.state(this.stateName());
    }

    /** The world's game time when the current phase began. */
    public long phaseGameTime() { return this.phaseGameTime; }

    public double ringRadius() { return this.ringRadius; }

    /** Seconds into the phase. */
    double phaseSeconds()
    {
        // Assumes 20 Ticks per second.
        return (Ticks.now() - this.phaseStart) / 20.0;
    }

    /**
     * The current radius: eased up while opening, full while open, eased down
     * while closing, nothing when closed.
     */
    public double radius()
    {
        final double t = this.phaseSeconds();
        final double open = switch (this.phase)
        {
            // Holds at DUST for the first 0.15 s, then eases to full by 1.4 s. A ring radius of 2
            // starts at 0.12.
            case OPENING -> DUST + (1 - DUST) * smoothstep(0.15, 1.4, t);
            case OPEN -> 1;
            // Eases from full down to DUST over one second, then holds there until the phase
            // changes to CLOSED.
            case CLOSING -> 1 - (1 - DUST) * smoothstep(0, 1, t);
            case CLOSED -> 0;
        };
        return this.ringRadius * open;
    }

    /** Remove the rendered object, if any. */
    void remove()
    {
        if (this.object != null && this.object.isValid())
            this.object.remove();
    }

    private static double smoothstep(final double e0, final double e1, final double x)
    {
        // Clamped to 0..1, so times outside the edges hold the end values. smoothstep(0, 1, 0.5)
        // is 0.5.
        final double t = Math.max(0, Math.min(1, (x - e0) / (e1 - e0)));
        return t * t * (3 - 2 * t);
    }
}
