package ai.resourcepack.addons.gokarts.track;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.BlockFace;

/**
 * Creates and finds the worlds that tracks are laid out on, plus a few
 * direction helpers.
 */
public final class TrackBuilder {

    /** Fallback height for an own world's origin. */
    static final int ISLAND_Y = 64;

    private TrackBuilder() { }

    /** The name of a track's own world. */
    public static String worldName(String trackId) {
        // The same id always maps to the same world name. The id is used as given.
        return "gokarts_" + trackId;
    }

    /**
     * Find or create the world; null when it cannot be created.
     *
     * <p>A new world is flat, without structures, peaceful, and frozen at the
     * theme's time with clear weather. A world that already exists is
     * returned as found.
     */
    public static World ownWorld(String name, Theme theme) {
        World w = Bukkit.getWorld(name);
        // An existing world is returned without applying any of the settings below.
        if (w != null) return w;
        WorldCreator creator = new WorldCreator(name)
                .type(WorldType.FLAT)
                .generateStructures(false);
        // Without a theme, the server's default flat layout is used.
        if (theme != null) creator.generatorSettings(theme.flatSettings());
        w = creator.createWorld();
        if (w == null) return null;
        w.setDifficulty(Difficulty.PEACEFUL);
        // 6000 ticks is midday.
        w.setTime(theme == null ? 6000 : theme.time);
        w.setStorm(false);
        w.setThundering(false);
        rule(w, GameRule.DO_DAYLIGHT_CYCLE, false);
        rule(w, GameRule.DO_WEATHER_CYCLE, false);
        rule(w, GameRule.DO_MOB_SPAWNING, false);
        return w;
    }

    private static <T> void rule(World w, GameRule<T> rule, T value) {
        // A rule the server rejects must not stop the world from being set up, so every failure is
        // swallowed.
        try { w.setGameRule(rule, value); } catch (Throwable ignored) { }
    }

    /**
     * Where the world's save directory is on disk: the loaded world's folder,
     * a folder beside the main world, or one under the main world's
     * {@code dimensions}. Null when none exists.
     */
    public static File worldFolder(String name) {
        World loaded = Bukkit.getWorld(name);
        if (loaded != null) return loaded.getWorldFolder();
        File root = Bukkit.getWorldContainer();
        File beside = new File(root, name);
        if (beside.isDirectory()) return beside;
        // With no worlds loaded, "world" is assumed as the main world's name.
        String main = Bukkit.getWorlds().isEmpty() ? "world"
                : Bukkit.getWorlds().get(0).getName();
        File dimension = new File(root, main + "/dimensions/minecraft/" + name);
        return dimension.isDirectory() ? dimension : null;
    }

    /** The spot above the highest block at 0, 0, or at {@link #ISLAND_Y} when there is none. */
    public static Location ownWorldOrigin(World w) {
        int top = w.getHighestBlockYAt(0, 0);
        // A top at or below the minimum height means the column is empty.
        int y = top <= w.getMinHeight() ? ISLAND_Y : top + 1;
        return new Location(w, 0.5, y, 0.5);
    }

    /** The compass point a yaw is facing, flat. */
    static BlockFace cardinal(float yaw) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 faces +Z (south) and 90 faces -X (west): -sin 90 is -1, which gives WEST.
        return cardinalOf(-Math.sin(rad), Math.cos(rad));
    }

    /** The compass point nearest a horizontal direction. */
    static BlockFace cardinalOf(double dx, double dz) {
        // On a tie the Z axis wins, so (1, 1) is SOUTH.
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** The yaw that a flat direction faces. */
    static float yaw(double dx, double dz) {
        // This is the inverse of cardinal: yaw(0, 1) is 0, facing south.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Convenience for callers that only need an existing world. */
    public static World world(String name) {
        return Bukkit.getWorld(name);
    }
}
