/*
 * Checks the track-building pieces directly: Road sampling and wrap-around, Frame mapping between
 * local (u, v) and world (x, z) coordinates, and BlockUndo. The Road and Frame tests only build
 * objects and compare numbers. The undo test starts a Host to get a world and a plugin to restore
 * with, and then ticks it so the restore can run.
 */
package ai.resourcepack.addons.gokarts.track;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The rules track building rests on: road sampling and wrap, the frame's round trip, undo keeping first states. */
class TrackRulesTest {

    @Test
    void roadIsEvenlySampledAndWrapsAtBothEnds() {
        // A closed four-corner loop whose last two points sit 2 higher; samples() and at() treat
        // it as a ring.
        Road square = new Road(List.of(new double[] {0, 0, 0}, new double[] {40, 0, 0}, new double[] {40, 40, 2}, new double[] {0, 40, 2}));
        List<Road.Sample> s = square.samples();
        // step is the total length divided by the sample count, and every gap between neighbours
        // must equal it to within 1e-9.
        double step = square.length() / s.size();
        for (int i = 1; i < s.size(); i++) assertEquals(step, s.get(i).s() - s.get(i - 1).s(), 1e-9);
        // (du, dv) is a unit direction, so its length is 1.
        assertEquals(1.0, Math.hypot(s.get(7).du(), s.get(7).dv()), 1e-9);
        // Past the end and before the start land on the same loop.
        Road.Sample before = square.at(-3), wrapped = square.at(square.length() - 3);
        assertEquals(wrapped.u(), before.u(), 1e-9);
        assertEquals(wrapped.v(), before.v(), 1e-9);
        // Adding two whole loop lengths gives back the same point.
        assertEquals(square.at(5).u(), square.at(5 + 2 * square.length()).u(), 1e-9);
        // Offsets go the short way round, signed.
        assertEquals(-4, square.offset(2, square.length() - 2), 1e-9);
        assertEquals(4, square.offset(square.length() - 2, 2), 1e-9);
    }

    @Test
    void frameMapsBothWaysAndSurvivesSaving() {
        Frame f = new Frame(100.5, 64, -20.5, BlockFace.WEST);
        // anchor(3, 4) makes local (3, 4) land on the frame's origin, x 100.5 and z -20.5.
        f.anchor(3, 4);
        assertArrayEquals(new double[] {100.5, -20.5}, f.world(3, 4), 1e-9);
        // Facing west, +u runs to -x and +v (its left) to +z.
        assertArrayEquals(new double[] {90.5, -20.5}, f.world(13, 4), 1e-9);
        assertArrayEquals(new double[] {100.5, -10.5}, f.world(3, 14), 1e-9);
        double[] xz = f.world(-7.25, 31);
        // save() gives six numbers and load takes the y level separately. Mapping (-7.25, 31) to
        // world and back through the loaded frame must return the same values.
        Frame back = Frame.load(f.save(), 64);
        assertEquals(6, f.save().length);
        assertArrayEquals(new double[] {-7.25, 31}, back.local(xz[0], xz[1]), 1e-9);
        // direction rotates without the anchor's translation: u = 1 facing west gives (x, z) =
        // (-1, 0).
        assertArrayEquals(new double[] {-1, 0}, f.direction(1, 0), 1e-9);
    }

    @Test
    void undoKeepsTheFirstStateAndPutsItBack(@TempDir Path dir) throws Exception {
        Host host = Host.start(dir);
        host.enableAll();
        World w = Bukkit.getWorlds().get(0);
        BlockUndo undo = new BlockUndo(w.getName());
        // Recorded before any change, so the first state, air, is kept. The second record of the
        // same block after it became stone is ignored, which is why size is 2 and not 3.
        undo.record(w.getBlockAt(1, 70, 1));
        w.getBlockAt(1, 70, 1).setType(Material.STONE);
        undo.record(w.getBlockAt(1, 70, 1));
        w.getBlockAt(1, 70, 1).setBlockData(Material.CARVED_PUMPKIN.createBlockData("[facing=east]"));
        undo.record(w.getBlockAt(2, 70, 1));
        w.getBlockAt(2, 70, 1).setBlockData(Material.SANDSTONE_SLAB.createBlockData("[type=bottom]"));
        assertEquals(2, undo.size());
        File saved = dir.resolve("undo.blocks.gz").toFile();
        undo.save(saved);
        BlockUndo loaded = BlockUndo.load(saved);
        int[] done = {-1};
        // The progress callback is ignored and the done callback stores the count of restored
        // blocks. restore finishes only after ticks, hence host.tick(3) before the checks.
        loaded.restore(host.server().getPluginManager().getPlugin("RPEngine"), pct -> { }, n -> done[0] = n);
        host.tick(3);
        assertEquals(2, done[0]);
        // Both blocks go back to air, even though the first was changed twice and the second was
        // set to a slab.
        assertTrue(w.getBlockAt(1, 70, 1).getType().isAir());
        assertTrue(w.getBlockAt(2, 70, 1).getType().isAir());
    }
}
