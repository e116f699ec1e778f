package ai.resourcepack.addons.paintball.arena;

import ai.resourcepack.addons.paintball.team.Team;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.util.BoundingBox;

/**
 * Builds a ready-made paintball field around a centre point: every bit of geometry sits inside
 * dx -15..15, dz -28..28, with a waiting cage floating above the middle. Red's end lies toward -z, blue's toward +z.
 */
public final class FieldBuilder {

    /** How far from the centreline the side walls are. */
    private static final int HALF_X = 15;
    /** How far from the centreline the end walls are. */
    private static final int HALF_Z = 28;
    /** The clear height above the floor. */
    private static final int HEIGHT = 11;

    private final World w;
    /**
     * Block coordinates of the centre. Every offset below is relative to it, with the floor at y
     * -1.
     */
    private final int cx, cy, cz;

    public FieldBuilder(Location centre) {
        this.w = centre.getWorld();
        this.cx = centre.getBlockX();
        this.cy = centre.getBlockY();
        this.cz = centre.getBlockZ();
    }

    // --- plotting: offsets from the centre block ---

    private void set(int x, int y, int z, Material m) {
        // Physics is off so placing a block does not update its neighbours mid-build.
        w.getBlockAt(cx + x, cy + y, cz + z).setType(m, false);
    }

    private void set(int x, int y, int z, BlockData data) {
        w.getBlockAt(cx + x, cy + y, cz + z).setBlockData(data, false);
    }

    /** A block on both halves, mirrored through the centre. */
    private void sym(int x, int y, int z, Material m) {
        set(x, y, z, m);
        set(-x, y, -z, m);
    }

    /**
     * Fills an inclusive box. Corners may come in any order, so (2,0,0) to (-2,0,0) sets 5 blocks.
     */
    private void box(int x0, int y0, int z0, int x1, int y1, int z1, Material m) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    set(x, y, z, m);
                }
            }
        }
    }

    /**
     * The copy is mirrored through the centre point, (x, z) to (-x, -z). Blue's half is red's
     * turned half a circle, not reflected.
     */
    private void symBox(int x0, int y0, int z0, int x1, int y1, int z1, Material m) {
        box(x0, y0, z0, x1, y1, z1, m);
        box(-x0, y0, -z0, -x1, y1, -z1, m);
    }

    /** Builds the field and marks its waiting spot, spawns, flags and bounds on the arena, then opens it. */
    public void build(Arena arena, ArenaSetup setup) {
        // --- air ---------------------------------------------------------------
        box(-HALF_X, 0, -HALF_Z, HALF_X, HEIGHT, HALF_Z, Material.AIR);

        // --- sub-floor of stone, then a checkered floor with white lines across the middle, the ends and the sides.
        box(-HALF_X, -2, -HALF_Z, HALF_X, -2, HALF_Z, Material.STONE);
        for (int x = -HALF_X; x <= HALF_X; x++) {
            for (int z = -HALF_Z; z <= HALF_Z; z++) {
                boolean line = z == 0 || Math.abs(z) == 20 || Math.abs(x) == 13;
                // The +100 keeps the dividend positive so integer division makes even 3-wide
                // cells: x -1, 0 and 1 all give 33. Without it, -2..2 would all give 0, a 5-wide
                // cell.
                boolean check = ((x + 100) / 3 + (z + 100) / 3) % 2 == 0;
                set(x, -1, z, line ? Material.WHITE_CONCRETE : check ? Material.LIGHT_GRAY_CONCRETE : Material.SMOOTH_STONE);
            }
        }

        // --- the perimeter: a grey concrete base with black glass panes four high, connected to each other.
        for (int x = -HALF_X; x <= HALF_X; x++) {
            for (int z = -HALF_Z; z <= HALF_Z; z++) {
                if (Math.abs(x) == HALF_X || Math.abs(z) == HALF_Z) {
                    set(x, 0, z, Material.GRAY_CONCRETE);
                    for (int y = 1; y <= 4; y++) {
                        // Physics is on here so each pane joins the panes beside it.
                        w.getBlockAt(cx + x, cy + y, cz + z).setType(Material.BLACK_STAINED_GLASS_PANE, true);
                    }
                }
            }
        }

        // --- light blocks on a six-block grid ------------------------------------
        for (int x = -12; x <= 12; x += 6) {
            // 5 columns by 9 rows, giving 45 light blocks at y 7.
            for (int z = -24; z <= 24; z += 6) set(x, 7, z, Material.LIGHT);
        }

        // --- team bases, in the team's colour so a glance down the lane tells you whose base it is ---------------
        for (Team t : Team.values()) {
            // s is -1 only for red, putting its base at the -z end; any other team goes to +z. The
            // pad is laid after the floor and replaces it at z 22..26.
            int s = t == Team.RED ? -1 : 1;
            // The base pad: a colour square in the floor where the spawns and the flag stand.
            box(-6, -1, s * 26, 6, -1, s * 22, t.block());
            // A low wall at the back, with white posts at its ends.
            box(-6, 0, s * 27, 6, 1, s * 27, t.block());
            box(-7, 0, s * 27, -7, 2, s * 27, Material.WHITE_CONCRETE);
            box(7, 0, s * 27, 7, 2, s * 27, Material.WHITE_CONCRETE);
        }

        // --- cover, mirrored between the two halves --------------------------------------------------
        Material shell = Material.WHITE_CONCRETE;
        Material trim = Material.YELLOW_CONCRETE;
        // Each symBox below is written for red's half and copied to blue's.
        symBox(-2, 0, -19, 2, 1, -19, shell);     // a wall in front of the base
        symBox(-2, 2, -19, 2, 2, -19, trim);
        symBox(-12, 0, -16, -12, 0, -6, shell);   // a low wall along the side
        symBox(-11, 0, -16, -11, 0, -16, trim);

        symBox(7, 0, -14, 9, 2, -14, shell);
        symBox(7, 3, -14, 9, 3, -14, trim);

        symBox(-4, 0, -12, -3, 2, -11, shell);
        symBox(-4, 3, -12, -3, 3, -11, trim);

        symBox(11, 0, -8, 12, 2, -7, shell);
        symBox(1, 0, -8, 3, 1, -8, shell);

        symBox(-8, 0, -9, -6, 1, -9, shell);

        // --- the doritos: low quartz ramps ------------------
        dorito(-7, -16, BlockFace.SOUTH);
        dorito(7, 16, BlockFace.NORTH);
        dorito(5, -4, BlockFace.SOUTH);
        dorito(-5, 4, BlockFace.NORTH);

        // --- the centre block -------------------------
        box(-1, 0, -1, 1, 1, 1, shell);
        box(-1, 2, -1, 1, 2, 1, trim);

        // --- columns either side of the centre line -----------------------------------------------------------------------
        symBox(-10, 0, 0, -9, 2, 0, shell);

        // --- the waiting cage above the field: a glass floor walled and roofed with barriers ------------------------------
        int wy = 13;
        // The cage sits above the cleared space and above the top of the bounds, which ends at cy
        // + 11.
        box(-4, wy, -4, 4, wy, 4, Material.LIGHT_BLUE_STAINED_GLASS);
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                if (Math.abs(x) == 5 || Math.abs(z) == 5) {
                    box(x, wy + 1, z, x, wy + 3, z, Material.BARRIER);
                }
            }
        }
        box(-4, wy + 4, -4, 4, wy + 4, 4, Material.BARRIER);

        // --- mark it ---------------------------------------------------------------------------
        Location waiting = new Location(w, cx + 0.5, cy + wy + 1, cz + 0.5, 0, 30);
        arena.waiting(waiting);
        for (Team t : Team.values()) {
            // Cleared first so building again on an existing arena does not pile up spawns.
            arena.clearSpawns(t);
            int s = t == Team.RED ? -1 : 1;
            float yaw = t == Team.RED ? 0 : 180;
            for (int i = -2; i <= 2; i++) {
                // Five spawns at x -4, -2, 0, 2 and 4 across the pad, at z ±24. Yaw 0 faces +z and
                // 180 faces -z, so each side faces the other.
                arena.addSpawn(t, new Location(w, cx + i * 2 + 0.5, cy, cz + s * 24 + 0.5, yaw, 0));
            }
            arena.flag(t, new Location(w, cx + 0.5, cy, cz + s * 26 + 0.5, yaw, 0));
        }
        // Opened directly, without the missing-parts check that enable() makes.
        arena.enabled(true);
        // Comes last because setup.bounds saves the store, which also persists everything set
        // above. The corners are block coordinates: x from cx-14 up to cx+15 covers blocks
        // cx-14..cx+14, the inside of the walls at ±15. z likewise covers cz-27..cz+27, and y runs
        // from the floor row cy-1 through cy+10.
        setup.bounds(arena, new BoundingBox(cx - HALF_X + 1, cy - 1, cz - HALF_Z + 1, cx + HALF_X, cy + HEIGHT, cz + HALF_Z));
    }

    /** Three pairs of quartz stairs set back to back, with a quartz slab on top of the middle one. */
    private void dorito(int x, int z, BlockFace facing) {
        for (int dx = -1; dx <= 1; dx++) {
            Stairs st = (Stairs) Material.QUARTZ_STAIRS.createBlockData();
            st.setFacing(facing);
            set(x + dx, 0, z, st);
            Stairs back = (Stairs) Material.QUARTZ_STAIRS.createBlockData();
            back.setFacing(facing.getOppositeFace());
            set(x + dx, 0, z + (facing == BlockFace.SOUTH ? -1 : 1), back);
        }
        // The slab sits on the front row at z only, over the middle stair.
        Block top = w.getBlockAt(cx + x, cy + 1, cz + z);
        top.setType(Material.QUARTZ_SLAB, false);
    }
}
