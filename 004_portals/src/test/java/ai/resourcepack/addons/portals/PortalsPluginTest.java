/*
 * Runs the portals plugin end to end on a Host server in a temporary directory. Each test writes
 * the bundled config.yml, with downloads off and any requested text swaps, then loads and enables
 * the plugin. It then drives scripted lines through host.run, such as joins, teleports, player
 * commands, clicks and tick counts, and checks the returned output lines and the plugin's state.
 * placed() gives most tests a standard open pair, listen() lets a test cancel or redirect plugin
 * events, and frames() finds the window item frames. The @AfterEach step stops the host and clears
 * the version property, so no state carries over to the next test.
 */
package ai.resourcepack.addons.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.addons.portals.api.PortalOptions;
import ai.resourcepack.addons.portals.api.PortalPair;
import ai.resourcepack.addons.portals.api.PortalPlace;
import ai.resourcepack.addons.portals.api.PortalsApi;
import ai.resourcepack.addons.portals.api.event.PortalOpenEvent;
import ai.resourcepack.addons.portals.api.event.PortalRemoveEvent;
import ai.resourcepack.addons.portals.api.event.PortalToggleEvent;
import ai.resourcepack.addons.portals.api.event.PortalTravelEvent;
import ai.resourcepack.addons.portals.portal.Pair;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AssetServer;
import standin.Host;

class PortalsPluginTest {
    /**
     * A fresh directory for each test; the plugins' config, content, caches and maps.yml are all
     * written beneath it.
     */
    @TempDir
    Path dir;
    private Host host;
    private PortalsPlugin plugin;

    /** Starts the server with the bundled config.yml, each pair of arguments replacing a text in it; no download. */
    private List<String> start(String... replace) throws IOException {
        host = Host.start(dir);
        return enable(replace);
    }

    private List<String> enable(String... replace) throws IOException {
        String config;
        try (InputStream in = PortalsPluginTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            // Every test starts with downloads switched off. The download test switches them back
            // on by passing "download: false", "download: true", which works because the swaps run
            // after this line.
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("download: true", "download: false");
        }
        // Arguments are read as (old, new) pairs; an odd count would fail on replace[i + 1].
        for (int i = 0; i < replace.length; i += 2) config = config.replace(replace[i], replace[i + 1]);
        // Written before load so the plugin reads this config when it is enabled.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/RPEPortals")).resolve("config.yml"), config);
        plugin = host.load(PortalsPlugin.class);
        // Returns the output of enabling, which the start-up tests search for log lines.
        return host.enableAll();
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
        // Clears the version property that olderServersWarnThatPortalsWillNotDraw sets, so later
        // tests see the default version.
        System.clearProperty("standin.mc");
    }

    private World world() { return host.server().getWorlds().get(0); }

    private RPEnginePlugin engine() { return (RPEnginePlugin) host.server().getPluginManager().getPlugin("RPEngine"); }

    /** alice (op) marks the spawn and places a pair from 20 blocks east, facing south; the pair is open after 35 ticks. */
    private Pair placed(String... replace) throws IOException {
        start(replace);
        // A yaw of 0 faces south (+z), so the near end stands just south of x 20.5. Tick 35 is
        // past the 30 ticks that opening takes in the ring test.
        List<String> out = host.run("join alice op", "alice: /portals mark", "tp alice 20.5 64 0.5 0 0", "alice: /portals place", "tick 35");
        assertTrue(out.contains("alice> chat: The portal opens."), out::toString);
        return plugin.portals().pairs().get(0);
    }

    private <T extends Event> void listen(Class<T> type, Consumer<T> handler) {
        // The empty Listener only serves as the registration owner. The type check guards the cast
        // inside the executor.
        host.server().getPluginManager().registerEvent(type, new Listener() { }, org.bukkit.event.EventPriority.NORMAL,
                (l, e) -> { if (type.isInstance(e)) handler.accept(type.cast(e)); }, plugin);
    }

    private List<ItemFrame> frames() {
        // The "portals_window" tag marks the plugin's window frames; the start-up test shows that
        // untracked frames with this tag are swept on enable.
        return world().getEntitiesByClass(ItemFrame.class).stream().filter(f -> f.getScoreboardTags().contains("portals_window")).toList();
    }

    private static int drawn(MapCanvas canvas) {
        int n = 0;
        // Counts non-transparent pixels over the 128 × 128 map canvas, where colour 0 is
        // transparent.
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) if (canvas.getPixel(x, y) != 0) n++;
        return n;
    }

    private static long count(List<String> out, String part) {
        return out.stream().filter(l -> l.contains(part)).count();
    }

    /**
     * Uses endsWith so that ": open" does not also count ": opening" lines, which contains would
     * match.
     */
    private static long ending(List<String> out, String end) {
        return out.stream().filter(l -> l.endsWith(end)).count();
    }

    @Test
    void startInstallsContentAndShaderReloadsOnceAndSweepsStrays() throws IOException {
        // The host starts without enabling so that a tagged frame exists before the plugin comes
        // up; enabling then has to sweep it away.
        host = Host.start(dir);
        ItemFrame stray = world().spawn(new Location(world(), 5, 64, 5), ItemFrame.class, f -> f.addScoreboardTag("portals_window"));
        List<String> out = enable();
        assertTrue(out.contains("console> │ ✓ Commands  /portals mark, then /portals place"), out::toString);
        // A first install reloads the engine twice. After the restart with unchanged content there
        // is only one reload.
        assertEquals(2, count(out, "[RPEngine] Reloaded"), out::toString);
        Path content = dir.resolve("plugins/RPEngine/content/portals");
        assertTrue(Files.isRegularFile(content.resolve("shaders/ring.yml")));
        String vsh = Files.readString(content.resolve("resourcepack/portals_v88/assets/minecraft/shaders/core/text.vsh"));
        // Checks that the installed vertex shader has its window constant filled in and no "@"
        // left in it.
        assertTrue(vsh.contains("const int WINDOW_MARK0 = ") && !vsh.contains("@"), vsh);
        assertFalse(stray.isValid());

        // A ring spawned outside the plugin is not one of its pairs, so the next tick reports it
        // as a stray and takes it away.
        engine().shaderObjects().spawn(new Location(world(), 3, 65, 3), ContentId.parse("portals:ring").orElseThrow(), 3);
        assertTrue(host.run("tick 1").contains("[INFO] [RPEPortals] Took away 1 stray portal ring(s)."));

        host.stop();
        host = Host.start(dir);
        assertEquals(1, count(enable(), "[RPEngine] Reloaded"), "nothing changed: no second reload");
    }

    @Test
    void olderServersWarnThatPortalsWillNotDraw() throws IOException {
        System.setProperty("standin.mc", "1.21.1");
        List<String> out = start();
        assertTrue(out.contains("[WARNING] [RPEPortals] This server cannot place 3D shader objects (Minecraft 1.21.4+ is needed); "
                + "the portals will not draw."), out::toString);
    }

    @Test
    void markStoresTheDestination() throws IOException {
        start();
        // bob is denied by setting portals.mark to false.
        List<String> out = host.run("join alice", "tp alice 10.5 64 -3.5 90 0", "alice: /portals mark", "join bob", "perm bob portals.mark false", "bob: /portals mark");
        assertTrue(out.contains("alice> chat: Destination marked. Walk somewhere and /portals place."));
        assertTrue(out.contains("bob> chat: You may not do that."));
        // The stored text keeps block coordinates and yaw only: 10.5 becomes 10, -3.5 becomes -4,
        // yaw 90 becomes 90.0, and the pitch is dropped.
        assertEquals("world;10;64;-4;90.0", host.player("alice").getPersistentDataContainer().get(new NamespacedKey(plugin, "destination"), PersistentDataType.STRING));
    }

    @Test
    void placeTellsEachResult() throws IOException {
        start();
        host.server().addWorld(new World("other", 63));
        // Cancels only carol's opens. The null check is there because opens made through the API
        // have no player.
        listen(PortalOpenEvent.class, e -> e.setCancelled(e.player() != null && e.player().getName().equals("carol")));
        // The script walks through each result in turn. bob places with no mark, then marks in
        // "other" and places in "world". alice marks at spawn and tries size 4 there, which is too
        // close, then succeeds 20 blocks east. bob lacks the size node, and carol's open is
        // cancelled.
        List<String> out = host.run("join alice op", "join bob", "join carol",
                "bob: /portals place",
                "tp bob 0.5 64 0.5 0 0 other", "bob: /portals mark", "tp bob 20.5 64 0.5 0 0 world", "bob: /portals place",
                "alice: /portals mark", "alice: /portals place 4", "tp alice 20.5 64 0.5 0 0", "alice: /portals place 4",
                "bob: /portals place 4",
                "carol: /portals mark", "tp carol 30.5 64 0.5 0 0", "carol: /portals place");
        for (String said : List.of("bob> chat: Mark a destination first: /portals mark.", "bob> chat: Your destination is in another world.",
                "alice> chat: Too close to your destination for a portal that size.", "alice> chat: The portal opens.",
                "bob> chat: You may not do that.", "carol> chat: Something stopped that.")) {
            assertTrue(out.contains(said), said + " in " + out);
        }
        // alice's size-4 pair is the only one that opened, since every other attempt failed.
        assertEquals(4.0, plugin.portals().pairs().get(0).size());

        Path config = dir.resolve("plugins/RPEPortals/config.yml");
        // Points the ring object at an unknown id; after the reload, placing reports that the
        // portal could not be drawn.
        Files.writeString(config, Files.readString(config).replace("portals:ring", "portals:nothing"));
        out = host.run("alice: /portals reload", "alice: /portals place");
        assertTrue(out.contains("alice> chat: Portals reloaded."));
        assertTrue(out.contains("alice> chat: The portal could not be drawn there."), out::toString);
    }

    @Test
    void placingOverTheLimitTakesTheOldestPairsAway() throws IOException {
        // Lowers the limit to 2. Four places at x 20, 30, 40 and 50 leave the two newest, so the
        // first remaining pair sits at 40.5.
        start("pairs-per-player: 3", "pairs-per-player: 2");
        host.run("join bob", "bob: /portals mark");
        for (int x = 20; x <= 50; x += 10) host.run("tp bob " + x + ".5 64 0.5 0 0", "bob: /portals place");
        // Gives the pairs taken away time to finish closing before they are counted.
        host.run("tick 25");
        List<Pair> left = plugin.portals().ownedBy(host.player("bob").getUniqueId());
        assertEquals(2, left.size());
        assertEquals(40.5, left.get(0).here().middle().getX());

        AtomicBoolean cancelOpen = new AtomicBoolean(true);
        listen(PortalOpenEvent.class, e -> e.setCancelled(cancelOpen.get()));
        host.run("tp bob 60.5 64 0.5 0 0", "bob: /portals place", "tick 25");
        // The open is cancelled, so the limit is never applied and no older pair is lost.
        assertEquals(left, plugin.portals().ownedBy(host.player("bob").getUniqueId()), "a place that is stopped takes none away");
        cancelOpen.set(false);

        // With portals.place.unlimited, a third pair is kept on top of the limit of 2.
        host.run("perm bob portals.place.unlimited true", "tp bob 60.5 64 0.5 0 0", "bob: /portals place");
        assertEquals(3, plugin.portals().ownedBy(host.player("bob").getUniqueId()).size());
    }

    @Test
    void toggleAndRemoveByCommandAndByClickingAFrame() throws IOException {
        Pair pair = placed();
        // A one-element list acts as a mutable flag the lambda can read after it is flipped.
        List<Boolean> cancelToggle = new ArrayList<>(List.of(false));
        listen(PortalToggleEvent.class, e -> e.setCancelled(cancelToggle.get(0)));
        // bob stands at alice's pair without the others nodes, so both of his commands are
        // refused, while alice's toggle shuts the pair.
        List<String> out = host.run("join bob", "tp bob 20.5 64 0.5 0 0", "bob: /portals toggle", "bob: /portals remove", "alice: /portals toggle");
        assertTrue(out.contains("bob> chat: You may not do that."));
        assertTrue(out.contains("alice> chat: The portal shuts.") && pair.isShut());
        assertTrue(host.run("alice: /portals toggle").contains("alice> chat: The portal opens again."));
        cancelToggle.set(0, true);
        assertTrue(host.run("alice: /portals toggle").contains("alice> chat: Something stopped that."));
        assertFalse(pair.isShut());
        cancelToggle.set(0, false);

        // Right-clicking a window frame toggles the pair; sneaking while right-clicking removes
        // it, as the lines below check.
        int frame = frames().get(0).getEntityId();
        host.run("click bob right entity " + frame);
        assertFalse(pair.isShut(), "bob may not toggle alice's pair");
        host.run("click alice right entity " + frame);
        assertTrue(pair.isShut());

        // Cancels only bob's removals, so his /portals remove with portals.remove.others leaves
        // the pair valid.
        listen(PortalRemoveEvent.class, e -> e.setCancelled(e.player() != null && e.player().getName().equals("bob")));
        host.run("perm bob portals.remove.others true", "bob: /portals remove");
        assertTrue(pair.isValid());
        host.run("sneak alice on", "click alice right entity " + frame, "sneak alice off");
        assertFalse(pair.isValid());
        // After the sneak-click removal, a further click must not start opening again, even after
        // 25 ticks.
        assertEquals(0, ending(host.run("click alice right entity " + frame, "tick 25"), ": opening"), "a pair being taken away does not open again");
        assertTrue(plugin.portals().pairs().isEmpty() && frames().isEmpty());
    }

    @Test
    void removeAllReloadDebugAndTabCompletion() throws IOException {
        placed();
        // alice is op, so "re" completes to all three matching subcommands, and removeall takes
        // her one pair.
        List<String> out = host.run("alice: /portals debug", "tab alice: /portals re", "alice: /portals removeall", "tick 25");
        assertTrue(out.contains("alice> chat: 1 pair(s), 2 window(s)"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("alice> chat: window at 20.5,65.335,3.0: 0v")), out::toString);
        assertTrue(out.contains("alice> tab: [remove, removeall, reload]"), out::toString);
        assertTrue(out.contains("alice> chat: The portals are gone."));
        assertTrue(plugin.portals().pairs().isEmpty());
        // The console's reply carries no "chat:" prefix, unlike a player's.
        out = host.run("join bob", "tab bob: /portals r", "bob: /portals reload", "console: /portals removeall all");
        assertTrue(out.contains("bob> tab: [remove, removeall]"), out::toString);
        assertTrue(out.contains("bob> chat: You may not do that."));
        assertTrue(out.contains("console> The portals are gone."), out::toString);
    }

    @Test
    void commandsTakeThePairLookedAtAndABrokenDestinationIsNone() throws IOException {
        start();
        PortalsApi api = PortalsApi.get();
        // Two pairs without windows: one 6 blocks south of spawn and one 4 blocks north. alice
        // faces south on joining, so she targets the farther pair ahead.
        PortalPair ahead = api.open(PortalPlace.standing(new Location(world(), 0, 64, 6), 180),
                PortalPlace.standing(new Location(world(), 0, 64, 40), 0), PortalOptions.builder().window(false).build()).orElseThrow();
        PortalPair behind = api.open(PortalPlace.standing(new Location(world(), 0, 64, -4), 0),
                PortalPlace.standing(new Location(world(), 0, 64, -40), 0), PortalOptions.builder().window(false).build()).orElseThrow();
        // The 30 ticks let both pairs finish opening before the toggle.
        host.run("join alice op", "tick 30", "alice: /portals toggle");
        assertTrue(!ahead.isOpen() && behind.isOpen(), "the pair ahead, though the one behind is nearer");
        host.run("look alice 180 0", "alice: /portals toggle");
        assertFalse(behind.isOpen());

        // A stored destination whose y field is not a number is read as no destination at all.
        host.player("alice").getPersistentDataContainer().set(new NamespacedKey(plugin, "destination"), PersistentDataType.STRING, "world;1;x;3;0");
        assertTrue(host.run("alice: /portals place").contains("alice> chat: Mark a destination first: /portals mark."));
    }

    @Test
    void walkingThroughOneEndCarriesThePlayerToTheOther() throws IOException {
        placed();
        List<Location> redirect = new ArrayList<>();
        // The redirect list picks the outcome: left empty, trips run normally; holding null, trips
        // are cancelled; holding a location, trips go there instead.
        listen(PortalTravelEvent.class, e -> {
            if (!redirect.isEmpty() && redirect.get(0) == null) e.setCancelled(true);
            else if (!redirect.isEmpty()) e.to(redirect.get(0));
        });
        host.run("join bob", "tp bob 20.5 64 2.5 0 0");
        Player bob = host.player("bob");
        // The ring test reports the near end at z 3.0. Moving from z 2.5 to 3.5 crosses it, and
        // the velocity must survive the trip.
        bob.setVelocity(new Vector(0, 0, 0.3));
        host.run("move bob 20.5 64 3.5");
        assertEquals(new Location(world(), 0.5, 64, 1.5, 0, 0), bob.getLocation());
        assertEquals(0.3, bob.getVelocity().getZ(), 1e-9);

        // Stepping straight back at the far end does nothing while the travel cooldown lasts.
        host.run("move bob 0.5 64 0.5");
        assertEquals(0.5, bob.getLocation().getZ(), "the cooldown keeps bob from bouncing back at once");
        // After 5 ticks, crossing the far end returns bob to the near end's arrival spot at z 2.5.
        host.run("tick 5", "move bob 0.5 64 1.5", "move bob 0.5 64 0.5");
        assertEquals(new Location(world(), 20.5, 64, 2.5, 0, 0), bob.getLocation());

        redirect.add(new Location(world(), 100, 64, 100));
        host.run("tick 5", "move bob 20.5 64 3.5");
        assertEquals(100, bob.getLocation().getX());
        redirect.set(0, null);
        host.run("tp bob 20.5 64 2.5 0 0", "tick 5", "move bob 20.5 64 3.5");
        assertEquals(new Location(world(), 20.5, 64, 3.5, 0, 0), bob.getLocation(), "a cancelled trip leaves bob where he stepped");
        // Without portals.travel, crossing the end leaves bob where he stepped.
        host.run("tp bob 20.5 64 2.5 0 0", "perm bob portals.travel false", "tick 5", "move bob 20.5 64 3.5");
        assertEquals(3.5, bob.getLocation().getZ());
    }

    @Test
    void windowsHangInvisibleFramesWithDrawnPooledMaps() throws IOException {
        placed();
        List<ItemFrame> frames = frames();
        assertFalse(frames.isEmpty());
        ItemFrame frame = frames.get(0);
        // Window frames are invisible, fixed and not saved with the chunk.
        assertTrue(!frame.isVisible() && frame.isFixed() && !frame.isPersistent());
        assertEquals(Material.FILLED_MAP, frame.getItem().getType());
        MapView map = ((MapMeta) frame.getItem().getItemMeta()).getMapView();
        assertTrue(drawn(map.render(host.player("alice"))) > 0);

        // The hit is fired directly through the plugin manager; the plugin must cancel damage to a
        // window frame.
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(host.player("alice"), frame, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0);
        host.server().getPluginManager().callEvent(hit);
        assertTrue(hit.isCancelled());

        // Takes a debug line from the same position before and after 30 ticks, to show that the
        // window contents change.
        String before = host.run("alice: /portals debug").get(3);
        String later = host.run("tick 30", "alice: /portals debug").get(4);
        assertNotEquals(before, later, "headers and slabs are redrawn as the ticks pass");

        Path maps = dir.resolve("plugins/RPEPortals/maps.yml");
        // maps.yml keeps the pooled map ids. Removing and placing again leaves the count
        // unchanged, because the ids are reused rather than new maps being made.
        assertEquals(62, YamlConfiguration.loadConfiguration(maps.toFile()).getIntegerList("maps").size());
        host.run("alice: /portals remove", "tick 25", "alice: /portals place", "tick 1");
        assertEquals(62, YamlConfiguration.loadConfiguration(maps.toFile()).getIntegerList("maps").size(), "ids come back from the pool");
    }

    @Test
    void ringsOpenCloseExpireHoldTicketsAndAreReadopted() throws IOException {
        // Long enough that the once-a-second watchdog (its phase set by the shared tick count) runs
        // between the ring's loss at tick 92 and the end of the lifetime.
        start("lifetime-ticks: 0", "lifetime-ticks: 120");
        // After 29 ticks both ends are still opening; the 30th tick opens both.
        List<String> out = host.run("join alice op", "alice: /portals mark", "tp alice 20.5 64 0.5 0 0", "alice: /portals place", "tick 29");
        assertEquals(2, count(out, ": opening"));
        assertEquals(0, ending(out, ": open"));
        assertEquals(2, ending(host.run("tick 1"), ": open"));
        // By tick 40 the first loop sound plays, matching loop-first-ticks; only alice, at the
        // near end, hears it.
        assertEquals(1, count(host.run("tick 10"), "alice> sound: block.portal.ambient"), "the loop starts 40 ticks in, heard from the near end");
        assertEquals(121 + 11, world().getPluginChunkTickets().get(plugin).size(), "11 x 11 chunks round each end, the ends a chunk apart");

        // Shutting runs 21 ticks without finishing; the 22nd tick closes both ends.
        out = host.run("alice: /portals toggle", "tick 21");
        assertEquals(2, count(out, ": closing"));
        assertEquals(0, ending(out, ": closed"));
        assertEquals(2, count(host.run("tick 1"), ": closed"));
        // This reopens the pair. The running count is now 30 + 10 + 22 + 30 = 92 ticks, where the
        // ring is lost.
        host.run("alice: /portals toggle", "tick 30");

        Pair pair = plugin.portals().pairs().get(0);
        // The tracked ring entity is removed and a fresh one spawned at the same middle; within 20
        // ticks the watchdog adopts it as the pair's ring, reported open.
        pair.here().object().entity().remove();
        engine().shaderObjects().spawn(pair.here().middle(), ContentId.parse("portals:ring").orElseThrow(), 3);
        out = host.run("tick 20");
        assertTrue(out.stream().anyMatch(l -> l.matches("engine> portals:ring #\\d+ at 20.5 65.3 3.0: open")), out::toString);
        assertTrue(pair.here().object().isValid());

        // Fifty more ticks bring the total to 162, past the 120-tick lifetime, so both ends go and
        // every chunk ticket is released.
        out = host.run("tick 50");
        assertEquals(2, count(out, ": removed"), "the lifetime ran out: " + out);
        assertTrue(plugin.portals().pairs().isEmpty());
        assertTrue(world().getPluginChunkTickets().isEmpty());
    }

    @Test
    void takingAPairAwayKeepsTheTicketsANearPairHolds() throws IOException {
        // The placed pair's middle is at x 20, z 3, which is chunk (1, 0). A second pair is opened
        // and taken away at once, and releasing its tickets must leave that chunk held.
        Location middle = placed().here().middle();
        PortalsApi.get().open(PortalPlace.standing(new Location(world(), 40, 64, 40), 0),
                PortalPlace.standing(new Location(world(), 40, 64, 80), 0), PortalOptions.builder().window(false).build()).orElseThrow().remove();
        host.run("tick 25");
        assertTrue(world().getPluginChunkTickets().get(plugin).contains(world().getChunkAt(middle.getBlockX() >> 4, middle.getBlockZ() >> 4)),
                "the live pair's middle chunk stays held");
    }

    @Test
    void strayRingsAreRemovedAsTheirChunksEntitiesLoad() throws IOException {
        placed();
        engine().shaderObjects().spawn(new Location(world(), 40, 65, 40), ContentId.parse("portals:ring").orElseThrow(), 3);
        // The stray at 40, 40 lies in chunk (2, 2), so loading that chunk's entities removes it.
        // Chunk (1, 0) holds the live pair's ring, which stays.
        List<String> out = host.run("entitiesload world 2 2", "entitiesload world 1 0");
        assertEquals(1, count(out, ": removed"), out::toString);
        assertTrue(out.contains("engine> portals:ring #" + findStrayId(out) + " at 40.0 65.0 40.0: removed"));
        assertEquals(1, plugin.portals().pairs().size());
    }

    private static String findStrayId(List<String> out) {
        // Pulls the digits after "#" from the first removal line.
        return out.stream().filter(l -> l.endsWith(": removed")).findFirst().orElseThrow().replaceAll(".*#(\\d+) .*", "$1");
    }

    @Test
    void theServiceOpensFindsAndChangesPairs() throws IOException {
        start();
        List<PortalPlace> opened = new ArrayList<>();
        // Records each opened pair's near place, to show that API opens fire PortalOpenEvent as
        // well.
        listen(PortalOpenEvent.class, e -> opened.add(e.here()));
        PortalsApi api = PortalsApi.get();
        // Size 4 with no window. The far end at x 30 is found from x 29 within 3 blocks; x 15,
        // midway between the ends, finds nothing.
        PortalPair pair = api.open(PortalPlace.standing(new Location(world(), 0, 64, 0), 0),
                PortalPlace.standing(new Location(world(), 30, 64, 0), 90), PortalOptions.builder().size(4).window(false).build()).orElseThrow();
        assertEquals(1, opened.size());
        assertEquals(List.of(pair), api.pairs());
        assertEquals(List.of(pair), api.pairsOwnedBy(PortalOptions.NO_OWNER));
        assertEquals(pair, api.pair(pair.id()).orElseThrow());
        assertEquals(pair, api.pairNear(new Location(world(), 29, 65, 0), 3).orElseThrow());
        assertTrue(api.pairNear(new Location(world(), 15, 65, 0), 3).isEmpty());
        assertTrue(frames().isEmpty());

        // The pair is left to open fully before it is shut and toggled.
        host.run("tick 30");
        pair.shut();
        assertFalse(pair.isOpen());
        pair.toggle();
        assertTrue(pair.isOpen());
        pair.remove();
        // After remove, 22 ticks let both ends close and the pair become invalid.
        host.run("tick 22");
        assertFalse(pair.isValid());

        host.run("join alice");
        // The API stores the destination in the same text form that /portals mark uses.
        api.setDestination(host.player("alice"), new Location(world(), 7, 64, 8), 180);
        assertEquals("world;7;64;8;180.0", host.player("alice").getPersistentDataContainer().get(new NamespacedKey(plugin, "destination"), PersistentDataType.STRING));
    }

    @Test
    void windowsDrawBlocksFromAClientJarDownloadedOnce() throws IOException {
        Pair pair = placed();
        MapView slab = host.server().getMap(0), clouds = host.server().getMap(30);
        // Map 0 rendered before any client jar exists, kept for comparison once textures are
        // available.
        byte[] flat = pixels(slab.render(host.player("alice")));
        assertTrue(drawn(clouds.render(host.player("alice"))) <= 128, "only the header row without the cloud texture");
        host.stop();

        Path jar = dir.resolve("served-client.jar");
        // A minimal client jar with a stone blockstate, model and checkered texture, plus a cloud
        // texture that is opaque in its top 64 rows.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            put(zip, "blockstates/stone.json", "{\"variants\":{\"\":{\"model\":\"minecraft:block/stone\"}}}");
            put(zip, "models/block/stone.json", "{\"textures\":{\"all\":\"minecraft:block/stone\"},\"elements\":[{\"from\":[0,0,0],"
                    + "\"to\":[16,16,16],\"faces\":{\"up\":{\"texture\":\"#all\"},\"north\":{\"texture\":\"#all\"}}}]}");
            put(zip, "textures/block/stone.png", png(16, (x, y) -> (x + y) % 2 == 0 ? 0xFF202020 : 0xFFE0E0E0));
            put(zip, "textures/environment/clouds.png", png(256, (x, y) -> y < 64 ? 0xFFFFFFFF : 0));
        }
        // Makes the local asset server hand out this jar as the 1.21.4 client.
        AssetServer.local().version("1.21.4", jar);
        host = Host.start(dir);
        // Reverses the default swap so this start downloads the client.
        List<String> out = enable("download: false", "download: true");
        host.run("join alice op", "alice: /portals mark", "tp alice 20.5 64 0.5 0 0", "alice: /portals place", "tick 35");
        assertTrue(out.stream().anyMatch(l -> l.contains("Downloading the Minecraft 1.21.4 client")), out::toString);
        assertTrue(Files.isRegularFile(dir.resolve("plugins/RPEPortals/cache/client-1.21.4.jar")));
        slab = host.server().getMap(0);
        // ISO_8859_1 maps each byte to exactly one char, so comparing the strings compares the
        // pixels byte for byte.
        assertNotEquals(new String(flat, StandardCharsets.ISO_8859_1), new String(pixels(slab.render(host.player("alice"))), StandardCharsets.ISO_8859_1));
        assertTrue(drawn(host.server().getMap(30).render(host.player("alice"))) > 1000, "the clouds are drawn");

        host.stop();
        host = Host.start(dir);
        out = enable("download: false", "download: true");
        // The jar cached under cache/ is used, so the second start downloads nothing.
        assertFalse(out.stream().anyMatch(l -> l.contains("Downloading")), "the cached jar: " + out);
    }

    private static byte[] pixels(MapCanvas canvas) {
        byte[] out = new byte[128 * 128];
        // Row-major order: index i is x = i % 128, y = i / 128.
        for (int i = 0; i < out.length; i++) out[i] = canvas.getPixel(i % 128, i / 128);
        return out;
    }

    private static void put(ZipOutputStream zip, String path, Object data) throws IOException {
        zip.putNextEntry(new ZipEntry("assets/minecraft/" + path));
        // Byte arrays are written as they are; anything else is written as UTF-8 text.
        zip.write(data instanceof byte[] b ? b : String.valueOf(data).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private interface Texel { int argb(int x, int y); }

    private static byte[] png(int size, Texel texel) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, texel.argb(x, y));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void shutdownClosesPairsAtOnceRemovesFramesAndSavesMaps() throws IOException {
        placed();
        World world = world();
        // maps.yml is deleted before stopping, so its presence afterwards proves that shutdown
        // writes it.
        Files.delete(dir.resolve("plugins/RPEPortals/maps.yml"));
        host.stop();
        assertTrue(frames().isEmpty());
        // The rings are ItemDisplay entities, and none may remain after shutdown.
        assertTrue(world.getEntitiesByClass(org.bukkit.entity.ItemDisplay.class).isEmpty(), "rings removed");
        assertTrue(world.getPluginChunkTickets().isEmpty());
        assertEquals(62, YamlConfiguration.loadConfiguration(dir.resolve("plugins/RPEPortals/maps.yml").toFile()).getIntegerList("maps").size());
    }
}
