package ai.resourcepack.addons.portals.portal;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.util.Vector;

/**
 * One end of a portal as a coordinate frame: a middle, the direction it faces
 * and the direction across it, and the means to carry points and directions
 * from this frame to another.
 */
public final class Frame
{
    private final World world;
    private final int facing;

    /** Where its middle is. */
    private final double cx, cy, cz;

    /** Its normal: the direction it faces. */
    private final int nx, nz;

    /** Its side: which way across the doorway is across. */
    private final int sx, sz;

    private Frame(final World world, final double cx, final double cy, final double cz, final int facing)
    {
        this.world = world;
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        // floorMod keeps facing in 0..3 even for negative input: -1 becomes 3.
        this.facing = Math.floorMod(facing, 4);

        // Indexed by facing: 0 is +z, 1 is -x, 2 is -z, 3 is +x. This matches Minecraft yaw and
        // Portal.facing.
        final int[][] dirs = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        this.nx = dirs[this.facing][0];
        this.nz = dirs[this.facing][1];

        // The side is the next facing along the table. Facing 0 has normal (0,1) and side (-1,0).
        final int[] across = dirs[(this.facing + 1) % 4];
        this.sx = across[0];
        this.sz = across[1];
    }

    /**
     * Stood on a block: centred across it, on the block face it looks out of,
     * {@code lift} above the ground.
     */
    public static Frame standing(final Location ground, final float yaw, final double lift)
    {
        // Rounds to the nearest quarter. Yaw 135 gives 2; yaw -135 gives -1, which becomes 3.
        final int facing = Math.floorMod(Math.round(yaw / 90f), 4);
        final int bx = ground.getBlockX(), by = ground.getBlockY(), bz = ground.getBlockZ();

        // Built only to read the normal for this facing.
        final var probe = new Frame(ground.getWorld(), 0, 0, 0, facing);
        // Along the normal the middle sits on the block face it looks out of (+1 for a positive
        // normal, +0 for a negative one); across it is centred. Facing 0 on block (10, 64, 20)
        // gives cx 10.5 and cz 21.
        final double cx = bx + (probe.nx != 0 ? (probe.nx > 0 ? 1.0 : 0.0) : 0.5);
        final double cz = bz + (probe.nz != 0 ? (probe.nz > 0 ? 1.0 : 0.0) : 0.5);

        return new Frame(ground.getWorld(), cx, by + lift, cz, facing);
    }

    public World world() { return this.world; }

    public int facing() { return this.facing; }

    /** The yaw the frame faces. */
    public float yaw() { return this.facing * 90f; }

    public Location middle()
    {
        return new Location(this.world, this.cx, this.cy, this.cz, this.yaw(), 0f);
    }

    // — Local coordinates ————————————————————————————————————————————————

    /** How far across a point is. */
    public double a(final double x, final double z)
    {
        return (x - this.cx) * this.sx + (z - this.cz) * this.sz;
    }

    /** How far above the middle's height. */
    public double b(final double y)
    {
        return y - this.cy;
    }

    /** How far in front of the frame. Negative is behind it. */
    public double c(final double x, final double z)
    {
        return (x - this.cx) * this.nx + (z - this.cz) * this.nz;
    }

    /** World coordinates of a point given in this frame's local coordinates. */
    public double worldX(final double sideways, final double forward)
    {
        return this.cx + sideways * this.sx + forward * this.nx;
    }

    public double worldY(final double vertical)
    {
        return this.cy + vertical;
    }

    public double worldZ(final double sideways, final double forward)
    {
        return this.cz + sideways * this.sz + forward * this.nz;
    }

    /** How far the middle stands above the block it is in. */
    public double heightOffset()
    {
        return this.cy - Math.floor(this.cy);
    }

    /** The yaw turn that carries a facing at this frame to the matching one at {@code to}. */
    public float turnTo(final Frame to)
    {
        // The +2 is a half turn, since one enters a frame facing in and leaves the other facing
        // out. Facing 0 to facing 0 turns 180; facing 1 to facing 0 turns 90.
        return Math.floorMod(to.facing + 2 - this.facing, 4) * 90f;
    }

    /**
     * A point here carried to the matching point at {@code to}: the across and
     * forward offsets flipped, the height kept.
     */
    public Vector carry(final Frame to, final double x, final double y, final double z)
    {
        final double sideways = this.a(x, z);
        final double vertical = this.b(y);
        final double forward = this.c(x, z);

        // Negating both across and forward is a half turn, not a mirror, so handedness is kept. A
        // point in front of this frame lands behind `to`.
        return new Vector(
            to.worldX(-sideways, -forward),
            to.worldY(vertical),
            to.worldZ(-sideways, -forward));
    }

    /**
     * A direction carried to {@code to} the same way, with its vertical part kept.
     */
    public Vector carryDirection(final Frame to, final Vector v)
    {
        // Directions have no origin, so the middle is not subtracted.
        final double sideways = v.getX() * this.sx + v.getZ() * this.sz;
        final double forward = v.getX() * this.nx + v.getZ() * this.nz;
        return new Vector(
            -sideways * to.sx - forward * to.nx,
            v.getY(),
            -sideways * to.sz - forward * to.nz);
    }

    /**
     * The structure rotation matching the turn from {@code from} to this frame.
     */
    public StructureRotation blockTurnFrom(final Frame from)
    {
        // turnTo always gives a multiple of 90, so this recovers the quarter count from 0 to 3.
        return switch (Math.floorMod(Math.round(from.turnTo(this) / 90f), 4))
        {
            case 1 -> StructureRotation.CLOCKWISE_90;
            case 2 -> StructureRotation.CLOCKWISE_180;
            case 3 -> StructureRotation.COUNTERCLOCKWISE_90;
            default -> StructureRotation.NONE;
        };
    }
}
