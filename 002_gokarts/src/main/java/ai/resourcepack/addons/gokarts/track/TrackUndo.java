package ai.resourcepack.addons.gokarts.track;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The single undo step kept per track: the replaced blocks in
 * {@code <id>.blocks.gz} and the previous track record in {@code <id>.yml},
 * both in their own directory rather than in {@code tracks.yml}.
 */
public final class TrackUndo {

    /** What the undo holds: the blocks, and the track record to restore. */
    public record Entry(String trackId, boolean ownWorld, String world,
                        Track previous, int blocks) { }

    private final java.io.File dir;
    private final Logger log;

    public TrackUndo(File dir, Logger log) {
        this.dir = dir;
        this.log = log;
    }

    private File info(String id) { return new File(dir, id + ".yml"); }
    public File blocks(String id) { return new File(dir, id + ".blocks.gz"); }

    /**
     * Store what is about to be replaced. {@code before} is a {@link #snapshot}
     * of the track as it stood; null stores no previous record. With no
     * {@code replaced} blocks any old block file is deleted.
     */
    public void remember(String id, boolean ownWorld, String world,
                         YamlConfiguration before, BlockUndo replaced) {
        // The result is ignored. A directory that cannot be made shows up as an IOException when
        // saving.
        dir.mkdirs();
        YamlConfiguration y = new YamlConfiguration();
        y.set("kind", ownWorld ? "world" : "place");
        y.set("world", world);
        y.set("blocks", replaced == null ? 0 : replaced.size());
        // snapshot nests the track under "previous", and get reads the same key back.
        if (before != null) y.set("previous", before.getConfigurationSection("previous"));
        try {
            // The block file goes first. If it fails, the info file is not written and any older
            // one stays.
            if (replaced != null) replaced.save(blocks(id)); else blocks(id).delete();
            y.save(info(id));
        } catch (IOException e) {
            log.severe("Could not save the undo for track " + id + ": " + e.getMessage()
                    + ". /kart track undo will not be able to take it back.");
        }
    }

    /** The stored undo, or null when there is none. */
    public Entry get(String id) {
        java.io.File f = info(id);
        if (!f.isFile()) return null;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        ConfigurationSection prev = y.getConfigurationSection("previous");
        // The previous record is read with the undo's id, whatever name it stored.
        Track previous = prev == null ? null : Track.load(id, prev);
        // Any kind other than "world" reads as a placed track. A missing count reads as 0.
        return new Entry(id, "world".equals(y.getString("kind")), y.getString("world"),
                previous, y.getInt("blocks"));
    }

    /** The blocks to put back. */
    public BlockUndo loadBlocks(String id) throws java.io.IOException {
        return BlockUndo.load(blocks(id));
    }

    public void forget(String id) {
        // Delete results are ignored, so forgetting an id with no undo does nothing.
        info(id).delete();
        blocks(id).delete();
    }

    /** The track saved under {@code previous}, or null for no track. */
    public static YamlConfiguration snapshot(Track t) {
        if (t == null) return null;
        YamlConfiguration y = new YamlConfiguration();
        t.save(y.createSection("previous"));
        return y;
    }
}
