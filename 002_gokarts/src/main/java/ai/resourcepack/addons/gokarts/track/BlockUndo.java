package ai.resourcepack.addons.gokarts.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The blocks a build replaced in one world, each as it stood before the build first touched it.
 * Only block data is kept: what chests and signs held is not.
 */
public final class BlockUndo {

    /** Blocks put back per tick. */
    static final int PER_TICK = 4000;

    private final String world;
    /** Position to block data, in the order first recorded. */
    private final Map<List<Integer>, String> before = new LinkedHashMap<>();

    public BlockUndo(String world) {
        this.world = world;
    }

    /** Called before a block changes: only its first state is kept. */
    public void record(Block b) {
        before.computeIfAbsent(List.of(b.getX(), b.getY(), b.getZ()), k -> b.getBlockData().getAsString());
    }

    /** Blocks recorded. */
    public int size() {
        return before.size();
    }

    /** Writes the world name and every block, gzipped. */
    public void save(File f) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(f)))) {
            out.writeUTF(world);
            out.writeInt(before.size());
            for (var e : before.entrySet()) {
                for (int c : e.getKey()) out.writeInt(c);
                out.writeUTF(e.getValue());
            }
        }
    }

    /** Reads back what {@link #save} wrote. */
    public static BlockUndo load(File f) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(f)))) {
            BlockUndo u = new BlockUndo(in.readUTF());
            for (int i = in.readInt(); i > 0; i--) {
                List<Integer> at = List.of(in.readInt(), in.readInt(), in.readInt());
                u.before.put(at, in.readUTF());
            }
            return u;
        }
    }

    /**
     * Puts every block back over several ticks, reporting each new tenth as a percentage, then
     * hands {@code done} the number of blocks put back. A world that is not loaded puts back none.
     */
    public void restore(Plugin plugin, Consumer<Integer> percent, Consumer<Integer> done) {
        World w = Bukkit.getWorld(world);
        List<Map.Entry<List<Integer>, String>> todo = w == null ? List.of() : new ArrayList<>(before.entrySet());
        new BukkitRunnable() {
            int at = 0;
            int lastTenth = 0;

            @Override
            public void run() {
                for (int n = 0; n < PER_TICK && at < todo.size(); n++, at++) {
                    var e = todo.get(at);
                    List<Integer> p = e.getKey();
                    w.getBlockAt(p.get(0), p.get(1), p.get(2)).setBlockData(Bukkit.createBlockData(e.getValue()), false);
                }
                if (at >= todo.size()) {
                    cancel();
                    done.accept(at);
                    return;
                }
                int tenth = at * 10 / todo.size();
                if (tenth != lastTenth) {
                    lastTenth = tenth;
                    percent.accept(tenth * 10);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }
}
