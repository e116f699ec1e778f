/*
 * Tests the geometry and timing rules that portal behaviour builds on. Frame placement is checked
 * first, then how a frame maps a position, yaw and direction onto another frame. Portal radius is
 * followed across the opening and closing phases by advancing game ticks. Portals.sizeOf clamping
 * and PortalOptions defaults are pinned next. The last test covers MapColours symbol clamping and
 * tile encoding into a 128×128 map byte array.
 */
package ai.resourcepack.addons.portals.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import ai.resourcepack.addons.portals.api.PortalOptions;
import ai.resourcepack.addons.portals.api.PortalPlace;
import ai.resourcepack.addons.portals.config.Settings;
import ai.resourcepack.addons.portals.platform.Ticks;
import ai.resourcepack.addons.portals.window.MapColours;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The rules the jobs rest on: frames and carrying, the ring's radius, sizes and options, the map symbols. */
class PortalRulesTest {
    private final World world = new World("rules", 63);

    @Test
    void framesStandOnTheFaceTheyLookOutOfAndCarryHalfTurned() {
        // With yaw 0 the middle lands half a block in along x, 1.5 (the last argument) above the
        // block and one block out along +z: 10.5, 65.5, 21.
        Frame south = Frame.standing(new Location(world, 10, 64, 20), 0, 1.5);
        assertEquals(new Location(world, 10.5, 65.5, 21, 0, 0), south.middle());
        // A yaw of 95 comes back as 90 in middle(), so the frame snaps to a quarter turn; its
        // middle then sits on the block's x edge and half a block along z.
        Frame west = Frame.standing(new Location(world, 10, 64, 20), 95, 1.5);
        assertEquals(new Location(world, 10, 65.5, 20.5, 90, 0), west.middle());
        // -135 lies exactly between two quarter turns, and this pins which facing index it
        // resolves to.
        assertEquals(3, Frame.standing(new Location(world, 0, 64, 0), -135, 1).facing());

        // 1 in front of the south frame and 2 along +x: 1 behind the west frame (+x) and 2 along -z, at the same height.
        Vector at = south.carry(west, 10.5 + 2, 66, 22);
        // Traced: the west middle is at x 10, so one block behind along +x is 11; z 20.5 minus 2
        // is 18.5; the height 66 passes through unchanged.
        assertEquals(new Vector(11, 66, 18.5), at);
        // turnTo returns the yaw to add: 180 + 270 = 450, which is yaw 90 once wrapped; carrying
        // into the same frame turns the walker fully round.
        assertEquals(270f, south.turnTo(west), "walking in at yaw 180, out at yaw 90");
        assertEquals(180f, south.turnTo(south));
        Vector v = south.carryDirection(west, new Vector(0, 0.2, -1));
        // The vertical component 0.2 is copied through; only the horizontal part is rotated.
        assertEquals(new Vector(-1, 0.2, 0), v, "walking in (-z) at the south frame walks out (-x) of the west one");
    }

    @Test
    void theRingGrowsWhileOpeningAndShrinksWhileClosing(@TempDir Path dir) {
        Host.start(dir); // a phase is stamped with the server's game time
        // The opening phase starts at once, so the radius begins at twice DUST rather than zero.
        Portal p = new Portal(Frame.standing(new Location(world, 0, 64, 0), 0, 1), null, 2);
        assertEquals(2 * Portal.DUST, p.radius(), 1e-9);
        // 28 ticks at 20 ticks per second is 1.4 s.
        for (int i = 0; i < 28; i++) Ticks.advance();
        assertEquals(2, p.radius(), 1e-9, "full by 1.4 s");
        p.phase(Portal.Phase.OPEN);
        // For a size-2 portal the open hole reads 4, twice the full radius.
        assertEquals(4, p.hole(), 1e-9);
        p.phase(Portal.Phase.CLOSING);
        // 10 ticks is 0.5 s into closing, and the radius is back to 1 plus DUST.
        for (int i = 0; i < 10; i++) Ticks.advance();
        assertEquals(1 + Portal.DUST, p.radius(), 1e-9, "half way down after 0.5 s");
        p.phase(Portal.Phase.CLOSED);
        // CLOSED is checked with no tolerance, so it must give exactly 0.
        assertEquals(0, p.radius());
    }

    @Test
    void sizesAndOptions() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("portal.size", 5);
        // Only the settings are needed for sizeOf, so the other two arguments are left null.
        Portals portals = new Portals(null, null, Settings.read(config));
        assertEquals(5, portals.sizeOf(PortalOptions.builder().build()), "unset: the configured size");
        // Requested sizes are clamped: 1 rises to 2 and 20 falls to 12.
        assertEquals(2, portals.sizeOf(PortalOptions.builder().size(1).build()));
        assertEquals(12, portals.sizeOf(PortalOptions.builder().size(20).build()));

        PortalOptions options = PortalOptions.builder().owner(null).lifetimeSeconds(1.5).build();
        // A null owner is stored as the NO_OWNER value, not as null.
        assertEquals(PortalOptions.NO_OWNER, options.owner());
        // Seconds become ticks at 20 per second: 1.5 s gives 30.
        assertEquals(30, options.lifetime());
        // With an owner set and no lifetime given, lifetime reads -1.
        assertEquals(-1, PortalOptions.builder().owner(UUID.randomUUID()).build().lifetime());
        // The target lies along -x from the origin, which is yaw 90 in Minecraft's convention.
        assertEquals(90f, PortalPlace.facing(new Location(world, 0, 64, 0), new Location(world, -5, 64, 0)).yaw(), 1e-4);
    }

    @Test
    void mapSymbolsClampAndTilesCarryTheirChroma() {
        MapColours colours = new MapColours();
        // Out-of-range indices clamp: below zero to symbol 0, above the top to the CLEAR symbol.
        assertEquals(colours.symbol(0), colours.symbol(-5));
        assertEquals(colours.symbol(MapColours.CLEAR), colours.symbol(999));
        assertNotEquals(colours.symbol(1), colours.symbol(2));
        assertNotEquals(colours.mark0(), colours.mark1());

        // A 16×16 tile of opaque red (ARGB), except texel 0, which is fully transparent.
        int[] tile = new int[256];
        java.util.Arrays.fill(tile, 0xFFFF0000);
        tile[0] = 0;
        byte[] map = new byte[128 * 128];
        // The tile is written with its top-left at column 16, row 64 of a 128-wide map, so texel
        // (x, y) lands at index (64 + y) * 128 + 16 + x.
        colours.encodeTile(tile, map, 16, 64);
        // The block's mean Cb quantises to 21 (digits 2 and 5); red's luma level is 9.
        assertEquals(colours.symbol(9 * 8 + 5), map[64 * 128 + 17]);
        assertEquals(colours.symbol(2), map[64 * 128 + 16], "a transparent texel keeps only its digit");
    }
}
