package ai.resourcepack.addons.gokarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.addons.gokarts.track.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Issue 7's jobs, each run from the plug-in's start as the runner does. */
class TrackJobsTest {
    @TempDir
    Path dir;
    private Host host;
    private GoKartsPlugin plugin;

    private List<String> start() {
        host = Host.start(dir);
        plugin = host.load(GoKartsPlugin.class);
        return host.enableAll();
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void startsInstallsContentWritesConfigAndSwapsOldWording() throws Exception {
        Path config = dir.resolve("plugins/RPEGoKarts/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "race:\n  laps: 5\nmessages:\n  item-nitro: Nitro - F to boost\n  item-orb: My own orb\n");
        List<String> out = start();
        assertTrue(has(out, "Content  Installed into RP Engine, which reloaded once"));
        assertTrue(has(out, "Tracks   None yet"));
        assertTrue(plugin.isEnabled());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(config.toFile());
        assertEquals(5, saved.getInt("race.laps"));
        assertEquals(13, saved.getInt("karts.cruise-speed"));
        assertEquals("Nitro - use it to boost", saved.getString("messages.item-nitro"));
        assertEquals("My own orb", saved.getString("messages.item-orb"));
        assertTrue(Files.isRegularFile(dir.resolve("plugins/RPEngine/content/gokarts/vehicles/kart_red.yml")));
    }

    @Test
    void withoutTheEngineItDisablesItself() {
        host = Host.start(dir, false);
        plugin = host.load(GoKartsPlugin.class);
        List<String> out = host.enableAll();
        assertTrue(has(out, "RP Engine isn't here"));
        assertFalse(plugin.isEnabled());
    }

    @Test
    void generatesInItsOwnWorldThenUndoDeletesIt() {
        start();
        List<String> out = host.run("join alice op", "alice: /kart track generate ring desert Sand Loop", "tick 400");
        assertTrue(has(out, "Making a new desert world for it, gokarts_ring"));
        assertTrue(has(out, "alice> chat: GO KARTS ▏ 50%"));
        assertTrue(has(out, "ring is built and open"));
        Track t = plugin.tracks().get("ring");
        assertEquals("Sand Loop", t.name());
        assertTrue(t.enabled() && t.missing().isEmpty() && t.ownWorld());
        assertEquals(8, t.grid().size());
        assertTrue(t.checkpoints().size() >= 3 && t.boxes().size() == 6);
        assertEquals("gokarts_ring", host.player("alice").getWorld().getName());
        assertEquals(t.lobby().getBlockY(), host.player("alice").getLocation().getBlockY());
        assertFalse(t.lobby().clone().add(0, -1, 0).getBlock().getType().isAir());

        out = host.run("alice: /kart track undo ring", "alice: /kart track undo ring confirm");
        assertTrue(has(out, "deletes the world gokarts_ring"));
        assertTrue(has(out, "Undone. ring is forgotten."));
        assertNull(Bukkit.getWorld("gokarts_ring"));
        assertFalse(Files.exists(dir.resolve("gokarts_ring")));
        assertNull(plugin.tracks().get("ring"));
    }

    @Test
    void generatesHereAndUndoPutsTheBlocksAndTheOldTrackBack() {
        start();
        World w = Bukkit.getWorlds().get(0);
        w.getBlockAt(30, 66, 12).setType(Material.HAY_BLOCK);
        List<String> out = host.run("join alice op", "tp alice 20 64 10 -90 0", "alice: /kart track create home",
                "alice: /kart track generate home here", "alice: /kart track generate home here confirm neon", "tick 500");
        assertTrue(has(out, "This builds the circuit where you stand"));
        assertTrue(has(out, "home is built and open"));
        Track t = plugin.tracks().get("home");
        assertEquals("neon", t.prefab());
        assertFalse(t.ownWorld());
        assertTrue(w.getBlockAt(30, 66, 12).getType().isAir());
        // The start straight runs the way alice faced (east), from where she stood.
        assertTrue(t.grid().get(0).getX() < 20 && Math.abs(t.grid().get(0).getZ() - 10) < 4);

        out = host.run("alice: /kart track undo home confirm", "tick 200");
        assertTrue(has(out, "Putting back"));
        assertTrue(has(out, "Undone. home goes back to what it was before."));
        assertEquals(Material.HAY_BLOCK, w.getBlockAt(30, 66, 12).getType());
        assertEquals(Material.STONE, w.getBlockAt(20, 63, 10).getType());
        assertTrue(w.getBlockAt(20, 64, 10).getType().isAir());
        assertTrue(plugin.tracks().get("home").grid().isEmpty());
    }
}
