/*
 * Plays the example scenes walk and show and checks what their viewers are shown, from the play
 * command to the end of each run. Before each test the example engine content is copied into the
 * engine's content folder and both scenes into the plug-in's scene folder. Then the host starts
 * and every plug-in is enabled. Each test drives players and ticks through host.run and asserts on
 * printed lines, entities, game modes, visibility, saved files, the plug-in's runs and its stats.
 * Heard records the public API's events in order, so the API test can check their sequence and
 * cancel one start.
 */
package ai.resourcepack.addons.cutscenes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Cat;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Scenes play from the command to their end, with what the viewers are shown. */
class PlaybackTest {

    @TempDir
    Path dir;
    Host host;
    CutscenesPlugin plugin;
    World world;

    /**
     * The content is copied before the host starts, so the engine and the plug-in both read it
     * while they enable.
     */
    @BeforeEach
    void start() throws IOException {
        // The example's engine content (dialogs, transitions, music, vfx, sounds, overlays, models, mobs, items, vehicles).
        Path content = Path.of("example/content");
        try (var files = Files.walk(content)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                // Resolving the relative path keeps each file's subfolder, such as its kind of
                // content, under the content folder.
                Path to = dir.resolve("plugins/RPEngine/content").resolve(content.relativize(f).toString());
                Files.createDirectories(to.getParent());
                Files.copy(f, to);
            }
        }
        Path scenes = Files.createDirectories(dir.resolve("plugins/RPECutscenes/scenes"));
        // Only these two scenes are copied, which is why the API lists exactly show and walk.
        for (String id : List.of("walk", "show")) Files.copy(Path.of("example/scenes/" + id + ".json"), scenes.resolve(id + ".json"));
        host = Host.start(dir);
        plugin = host.load(CutscenesPlugin.class);
        host.enableAll();
        world = host.server().getWorlds().get(0);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    static boolean has(List<String> out, String part) {
        return out.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void playStagesTheViewersAndPutsThemBack() {
        // Alice starts at x 20, so the return at the end can be checked against that block.
        host.run("join alice op", "join bob", "join carol", "tp alice 20 64 20");
        Player alice = host.player("alice"), carol = host.player("carol");
        // Carol is left out of the run, so she can check that viewers are hidden from outsiders.
        // During the run alice is in spectator mode on an item display camera, and her state file
        // is written.
        List<String> out = host.run("alice: /cutscene play walk alice,bob", "tick 2");
        assertTrue(has(out, "Playing walk for 2."), out::toString);
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        assertTrue(alice.getSpectatorTarget() instanceof ItemDisplay, "on the camera");
        assertTrue(Files.exists(dir.resolve("plugins/RPECutscenes/stranded/" + alice.getUniqueId() + ".json")), "state saved");
        assertFalse(carol.canSee(alice), "outsiders do not see viewers");
        assertFalse(alice.canSee(carol), "hideOthers");

        // Seventy ticks is past walk's length of 60. The console line shows a {player} command run
        // once per viewer. "end: return" puts alice back at x 20 in survival mode, deletes her
        // state file and leaves no runs.
        out = host.run("tick 70");
        assertTrue(has(out, "console> Cutscenes » Forgot 0 trigger records of alice."), "{player} per viewer: " + out);
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals(20, alice.getLocation().getBlockX(), "end: return");
        assertTrue(carol.canSee(alice));
        assertFalse(Files.exists(dir.resolve("plugins/RPECutscenes/stranded/" + alice.getUniqueId() + ".json")));
        assertTrue(plugin.runs().runs().isEmpty());
    }

    @Test
    void anUnanchoredSceneRefusesAPlaceAndAfterRunsItsCommandsAndNextScene() throws IOException {
        Path scenes = dir.resolve("plugins/RPECutscenes/scenes");
        // The copy named intro stays where it ends and then chains into walk. Sixty-two ticks is
        // past its length of 60, so alice's run is walk by then.
        Files.writeString(scenes.resolve("intro.json"), Files.readString(scenes.resolve("walk.json")).replace("\"walk\"", "\"intro\"")
                .replace("\"end\": \"return\"", "\"end\": \"stay\", \"after\": {\"scene\": \"walk\"}"));
        host.run("join alice op", "alice: /cutscene reload", "alice: /cutscene play intro", "tick 62");
        assertEquals("walk", plugin.runs().runOf(host.player("alice")).orElseThrow().scene().id, "after: the next scene");
        host.run("alice: /cutscene stop");
        // walk has no anchor, so asking for it to play "here" is refused.
        List<String> out = host.run("alice: /cutscene play walk alice here");
        assertTrue(has(out, "walk has no anchor, so it only plays in its own area."), out::toString);
        // Jumping to show's ending and letting it finish runs its after console command, whose
        // output contains "show since". The end position leaves alice at x 5 facing yaw 90.
        out = host.run("alice: /cutscene play show", "tick 25", "alice: /cutscene jump ending", "tick 40");
        assertTrue(has(out, "console> Cutscenes » show since"), "after: its console command, per viewer: " + out);
        assertEquals(5, host.player("alice").getLocation().getBlockX(), "end: position");
        assertEquals(90f, host.player("alice").getLocation().getYaw());
    }

    @Test
    void theShowsActorsScreenAndEventsAreShownToItsViewers() {
        // A real door at 6,64,2 and 6,65,2 gives the show's door event something to open.
        // Story.vip makes the branch at tick 20 take alice to the middle.
        world.getBlockAt(6, 64, 2).setBlockData(Bukkit.createBlockData("minecraft:oak_door[half=lower]"));
        world.getBlockAt(6, 65, 2).setBlockData(Bukkit.createBlockData("minecraft:oak_door[half=upper]"));
        host.run("join alice op", "perm alice story.vip true");
        List<String> out = host.run("alice: /cutscene play show", "tick 20");
        // The show's cat actor is the only cat in the world, so the first one found is it.
        Cat cat = world.getEntitiesByClass(Cat.class).iterator().next();
        assertEquals(Cat.Type.CALICO, cat.getCatType());
        assertFalse(cat.isAdult());
        assertTrue(cat.isSitting());
        assertEquals("stone", cat.getEquipment().getItemInMainHand().getType().getKey().getKey());
        assertTrue(world.getEntitiesByClass(ItemDisplay.class).stream().anyMatch(d -> d.getItemStack() != null
                && d.getItemStack().getType() == org.bukkit.Material.BLAZE_ROD), "the item actor");
        for (String line : List.of(
                // actors
                "engine> puppet 1 stands up at 1.0 64.0 1.0", "engine> puppet 1 is named Guide", "engine> puppet 1 plays cutscenes_attack",
                "engine> puppet 2 stands up at 2.0 64.0 2.0 (skin player:", "engine> model demo:statue drawn at 6.0 64.0 6.0 (scale 0.5)",
                "engine> model demo:statue plays wave", "engine> model demo:statue drawn at 10.0 64.0 10.0", "entity> Cat swings its main hand", "entity> Cat flinches",
                // screen
                "alice> bossbar: [cutscenes:bar_top]", "alice> actionbar: [cutscenes:bar_bottom]", "alice> transition: Fade",
                "alice> title: The show | for %player_name%", "alice> title: [cutscenes:black] |", "alice> title: [cutscenes:white] |",
                "alice> overlay value: who = Guide", "alice> overlay: demo:bar shown", "Guide: Wel", "Guide: Welcome, frie",
                // events
                "alice> sound: demo:chime", "alice> music: demo:theme", "alice> vfx: demo:sparkle at 3.0 65.0 3.0",
                "alice> block: 2 64 2 looks like minecraft:red_wool", "console> Cutscenes » Forgot 0 trigger records of alice.",
                "alice> time: 6000 (fixed)", "alice> weather: downfall", "alice> effect: night_vision for 40 ticks",
                "alice> sound: minecraft:entity.generic.explode", "alice> block: 5 63 5 looks like minecraft:air",
                "alice> block: 6 64 2 looks like minecraft:oak_door[half=lower,open=true]", "alice> sound: minecraft:block.wooden_door.open",
                "alice> block: 6 65 2 looks like minecraft:oak_door[half=upper,open=true]")) {
            assertTrue(has(out, line), line + " in " + out);
        }
        // The branch (perm:story.vip holds for alice) jumps from 20 to "middle" (30), where the guide glows.
        out = host.run("tick 12");
        assertTrue(has(out, "engine> puppet 1 glows"), out::toString);
        // At this point the cat sits in the cart's seat at x 10, y 65.
        assertEquals(65.0, cat.getLocation().getY(), 1e-6, "the cat rides in the cart's seat");
        assertEquals(10.0, cat.getLocation().getX(), 1e-6);
        assertTrue(has(out, "alice> overlay: demo:bar hidden"), out::toString);
        // At 40 the dialog pauses the run until it is closed.
        assertTrue(has(out, "alice> dialog: A choice | Where to?"), out::toString);
        // The tick is read once while the dialog pauses the run. Twenty more ticks must leave it
        // unchanged.
        int at = plugin.runs().runOf(host.player("alice")).orElseThrow().tick();
        assertTrue(plugin.runs().runOf(host.player("alice")).orElseThrow().paused());
        host.run("tick 20");
        assertEquals(at, plugin.runs().runOf(host.player("alice")).orElseThrow().tick());
        // Choosing button 1 closes the dialog. After 30 more ticks the run has ended: the fake
        // block is put back, the music stops, the puppet is removed, the cat is gone and alice has
        // left spectator mode.
        out = host.run("dialog alice 1", "tick 30");
        assertTrue(has(out, "alice> block: 2 64 2 looks like minecraft:air"), "put back: " + out);
        assertTrue(has(out, "alice> music: stopped"), out::toString);
        assertTrue(has(out, "engine> puppet 1 is removed"), out::toString);
        assertTrue(world.getEntitiesByClass(Cat.class).isEmpty());
        assertNotEquals(GameMode.SPECTATOR, host.player("alice").getGameMode());
    }

    @Test
    void sneakingSkipsByTheSceneSkipModeAndStopEndsRuns() {
        host.run("join alice op", "join bob", "join carol", "alice: /cutscene play walk alice,bob", "sneak alice on");
        // Holding sneak for 19 ticks is not enough; the 20th tick skips alice's run only, because
        // walk skips per viewer, and counts one skip for walk.
        List<String> out = host.run("tick 19");
        assertTrue(plugin.runs().runOf(host.player("alice")).isPresent());
        out = host.run("tick 1");
        assertTrue(has(out, "alice> chat: Cutscenes » Skipped."), "self: " + out);
        assertTrue(plugin.runs().runOf(host.player("alice")).isEmpty());
        assertTrue(plugin.runs().runOf(host.player("bob")).isPresent(), "the others watch on");
        assertEquals(1, plugin.stats().of("walk").skipped);

        // The show skips by majority: 3 viewers need 2.
        host.run("sneak alice off", "console: /cutscene stop all", "alice: /cutscene play show alice,bob,carol", "tick 2", "sneak bob on");
        // Bob's 20 ticks of sneaking make one vote out of the two needed. Carol's skip command
        // makes it two, and every run ends.
        out = host.run("tick 20");
        assertTrue(has(out, "alice> chat: Cutscenes » 1 of 2 want to skip."), out::toString);
        out = host.run("carol: /cutscene skip", "tick 1");
        assertTrue(plugin.runs().runs().isEmpty(), out::toString);

        // Walk's stops add up to 3: the console's stop all ended bob's first run, then bob's
        // second run, then alice's own, for which she is told she stopped 1.
        out = host.run("sneak bob off", "alice: /cutscene play walk alice,bob", "alice: /cutscene stop bob", "alice: /cutscene stop");
        assertTrue(has(out, "alice> chat: Cutscenes » Stopped 1."), out::toString);
        assertTrue(plugin.runs().runs().isEmpty());
        assertEquals(3, plugin.stats().of("walk").stopped);
    }

    @Test
    void aDialogButtonLetsAViewerJumpWithoutThePermission() {
        // Bob has the permission the show's branch checks, but no right to jump by command, so his
        // jump is refused.
        host.run("join bob", "perm bob story.vip true", "console: /cutscene play show bob", "tick 20");
        List<String> out = host.run("bob: /cutscene jump ending");
        assertTrue(has(out, "bob> chat: Cutscenes » You can't do that."), out::toString);
        host.run("tick 40");
        assertTrue(plugin.runs().runOf(host.player("bob")).orElseThrow().paused(), "the dialog at 40 pauses");
        // Button 1 of the dialog at 40 offers the ending, so bob lands on tick 100. The offer is
        // used up by that jump.
        out = host.run("dialog bob 1", "tick 1");
        assertEquals(100, plugin.runs().runOf(host.player("bob")).orElseThrow().tick(), "jumped to the ending: " + out);
        out = host.run("bob: /cutscene jump middle");
        assertTrue(has(out, "You can't do that."), "an offer is good for one jump: " + out);
    }

    @Test
    void viewersThatQuitLeaveNewcomersAreHiddenAndTheStageHoldsStill() {
        host.run("join alice op", "join bob", "alice: /cutscene play walk alice,bob", "tick 3");
        Player alice = host.player("alice");
        // After bob quits, walk counts one quit and alice is its only viewer. Carol joining
        // mid-run is hidden from alice both ways. Alice's spectate, game mode change and a fire on
        // her camera entity are all undone or cancelled.
        List<String> out = host.run("quit bob", "join carol", "sees carol alice", "sees alice carol", "spectate alice 10 64 10",
                "gamemode alice survival", "burn " + alice.getSpectatorTarget().getEntityId());
        assertEquals(1, plugin.stats().of("walk").quit);
        assertEquals(List.of(alice), plugin.runs().runOf(alice).orElseThrow().viewers());
        for (String line : List.of("carol> sees alice: no", "alice> sees carol: no", "alice> spectator teleport: cancelled",
                "alice> game mode: spectator", " does not burn")) {
            assertTrue(has(out, line), line + " in " + out);
        }
    }

    @Test
    void aViewerStrandedByAStopGetsTheirStateBackOnJoining() throws IOException {
        // Alice stands at x 30 before the console plays walk for her, and her state file is
        // written by tick 2.
        host.run("join alice", "tp alice 30 64 30", "console: /cutscene play walk alice", "tick 2");
        Path file = dir.resolve("plugins/RPECutscenes/stranded/" + host.player("alice").getUniqueId() + ".json");
        String state = Files.readString(file);
        // The server dies mid-scene: the state file is all that is left.
        host.stop();
        // Writing the copy back after the stop recreates the file as it stood mid-scene, before
        // the new host starts.
        Files.writeString(file, state);
        host = Host.start(dir);
        plugin = host.load(CutscenesPlugin.class);
        host.enableAll();
        // On joining, alice is told the scene was cut short and is moved back to x 30, and her
        // file is deleted.
        List<String> out = host.run("join alice", "tick 3");
        assertTrue(has(out, "A scene was cut short when you left; you are back where you were."), out::toString);
        assertEquals(30, host.player("alice").getLocation().getBlockX());
        assertFalse(Files.exists(file));
    }

    /** What the public API's events say, in order. */
    static final class Heard implements org.bukkit.event.Listener {
        final List<String> events = new java.util.ArrayList<>();
        /**
         * When set, cancels the next start event only; the start handler clears it after every
         * start.
         */
        boolean cancelNext;

        @org.bukkit.event.EventHandler
        public void start(ai.resourcepack.addons.cutscenes.api.CutsceneStartEvent e) {
            events.add("start " + e.scene().id);
            if (cancelNext) e.setCancelled(true);
            cancelNext = false;
        }

        @org.bukkit.event.EventHandler
        public void marker(ai.resourcepack.addons.cutscenes.api.CutsceneMarkerEvent e) { events.add("marker " + e.marker()); }

        @org.bukkit.event.EventHandler
        public void event(ai.resourcepack.addons.cutscenes.api.CutsceneEvent e) { events.add("event " + e.name()); }

        @org.bukkit.event.EventHandler
        public void end(ai.resourcepack.addons.cutscenes.api.CutsceneEndEvent e) { events.add("end " + e.cause()); }
    }

    /**
     * The API is reached through the static Cutscenes.get once the plug-in is enabled. Playing
     * walk at a given place fails because walk has no anchor. A start cancelled by Heard also
     * yields no run, so only the third call starts one.
     */
    @Test
    void otherPluginsPlayAndFollowRunsThroughTheApi() {
        Heard heard = new Heard();
        host.server().getPluginManager().registerEvents(heard, plugin);
        host.run("join alice");
        Player alice = host.player("alice");
        var api = ai.resourcepack.addons.cutscenes.api.Cutscenes.get().orElseThrow();
        assertEquals(List.of("show", "walk"), api.ids());
        assertEquals("A walk", api.scene("walk").orElseThrow().name);
        assertTrue(api.play("walk", List.of(alice), alice.getLocation()).isEmpty(), "no anchor");
        heard.cancelNext = true;
        assertTrue(api.play("walk", List.of(alice)).isEmpty(), "a cancelled start");
        var run = api.play("walk", List.of(alice)).orElseThrow();
        assertEquals(run, api.runOf(alice).orElseThrow());
        assertEquals(1, api.runs().size());
        host.run("tick 5");
        // After 5 ticks the run reports tick 4, one behind the tick count.
        assertEquals(4, run.tick());
        // Seeking to 45 and running 10 ticks passes the marker end. Jumping to it then fires the
        // marker again, which is why "marker end" is heard twice before the stop.
        run.seek(45);
        host.run("tick 10");
        assertTrue(run.jump("end"));
        assertFalse(run.jump("nowhere"));
        host.run("tick 1");
        run.stop();
        assertTrue(run.ended());
        assertEquals(List.of("start walk", "start walk", "marker end", "marker end", "end STOPPED"), heard.events, "crossed, then landed on");

        heard.events.clear();
        // Story.vip lets the show take the branch that reaches its "boom" event within 16 ticks.
        // Walk then plays to its end, so the last event heard is a FINISHED end.
        host.run("perm alice story.vip true", "console: /cutscene play show alice", "tick 16");
        assertTrue(heard.events.contains("event boom"), heard.events::toString);
        host.run("console: /cutscene play walk alice", "tick 70");
        assertEquals("end FINISHED", heard.events.get(heard.events.size() - 1));
    }

    @Test
    void aTakeIsRecordedIntoTheSceneAfterItsCountdown() throws IOException {
        host.run("join alice op", "tp alice 1 64 1");
        // Recording starts after a countdown shown as titles. After 61 ticks the take is rolling,
        // with its start at scene time 0.
        List<String> out = host.run("alice: /cutscene record walk hero 0 200", "tick 61");
        assertTrue(has(out, "alice> title: 3 | Get ready"), out::toString);
        assertTrue(has(out, "alice> title: ● | Rolling"), out::toString);
        // Alice moves, swings, sneaks and moves again over 5+10+5 = 20 ticks. That is the saved
        // span of 0.0 s to 1.0 s at 20 ticks a second, turned into a hold and two emote clips.
        out = host.run("move alice 2 64 2", "tick 5", "swing alice", "sneak alice on", "tick 10", "sneak alice off", "move alice 3 64 3", "tick 5",
                "alice: /cutscene record stop");
        assertTrue(has(out, "Saved into actor hero of walk (0.0 s to 1.0 s)."), out::toString);
        // The recorded actor is the second in the scene's list, skinned as the recording player.
        var hero = plugin.scenes().get("walk").orElseThrow().scene().actors.get(1);
        assertEquals("hero", hero.id);
        assertEquals("alice", hero.skin.player);
        assertEquals(List.of("hold", "emote cutscenes_sneak", "emote cutscenes_attack"),
                hero.clips.stream().map(c -> c.kind + (c.id == null ? "" : " " + c.id)).toList());
        assertTrue(Files.readString(dir.resolve("plugins/RPECutscenes/scenes/walk.json")).contains("\"hero\""));

        // A take stopped as soon as it rolls is too short and is not kept. Quitting mid-take drops
        // it, so a later stop finds nothing to stop.
        out = host.run("alice: /cutscene record walk camera_2", "tick 61", "alice: /cutscene record stop");
        assertTrue(has(out, "That take was too short to keep."), out::toString);
        host.run("alice: /cutscene record walk guide", "tick 70", "quit alice", "join alice");
        out = host.run("alice: /cutscene record stop");
        assertTrue(has(out, "You are not recording."), "quitting dropped the take: " + out);
    }

    @Test
    void statsCountEveryEndingAndAreSaved() throws IOException {
        // Two plays for two viewers make 4 plays. The first finishes for both. In the second,
        // bob's 20 ticks of sneaking skip him and alice's stop ends hers, giving 2 finished, 1
        // skipped, 1 stopped and 0 quit.
        host.run("join alice op", "join bob", "alice: /cutscene play walk alice,bob", "tick 70",
                "alice: /cutscene play walk alice,bob", "tick 25", "sneak bob on", "tick 20", "alice: /cutscene stop", "tick 100");
        List<String> out = host.run("alice: /cutscene stats walk");
        assertTrue(has(out, ": 4 plays, 2 finished, 1 skipped, 1 stopped, 0 quit."), out::toString);
        String stats = Files.readString(dir.resolve("plugins/RPECutscenes/data/stats.yml"));
        // The counts, skip times and who watched what are written under the data folder.
        assertTrue(stats.contains("plays: 4") && stats.contains("skip-seconds:"), stats);
        assertTrue(Files.readString(dir.resolve("plugins/RPECutscenes/data/watched.yml")).contains("walk"));
        out = host.run("alice: /cutscene stats walk reset", "alice: /cutscene stats walk");
        assertTrue(has(out, ": 0 plays, 0 finished"), out::toString);
        // Stopping the server stops the run; its stats are still saved, after the plug-in is disabled.
        host.run("alice: /cutscene play walk");
        host.stop();
        assertTrue(Files.readString(dir.resolve("plugins/RPECutscenes/data/stats.yml")).contains("stopped: 1"));
    }

    @Test
    void skinsAreBakedOnceNoRunIsLiveAndNameSkinsKeepTheDefaultLook() throws IOException {
        String png = java.util.Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Path walk = dir.resolve("plugins/RPECutscenes/scenes/walk.json");
        // A short base64 value is written in as the npc's skin png, so reload gives walk's guide a
        // skin to bake.
        Files.writeString(walk, Files.readString(walk).replace("\"kind\": \"npc\",", "\"kind\": \"npc\", \"skin\": {\"png\": \"" + png + "\"},"));
        List<String> out = host.run("join alice op", "alice: /cutscene reload", "alice: /cutscene play walk", "tick 65");
        // While walk runs, the guide uses skin walk:guide, and a name lookup fails because the
        // profile service cannot be reached. Baking waits until no run is live, which is after 100
        // more ticks.
        assertTrue(has(out, "(skin walk:guide, name Guide)"), out::toString);
        assertTrue(has(out, "Profile lookup for Notch: the profile service is not reachable"), out::toString);
        assertFalse(has(out, "baked"), "not while a run is live: " + out);
        out = host.run("tick 100");
        assertTrue(has(out, "engine> baked 1 skin into the pack"), out::toString);

        out = host.run("alice: /cutscene play show", "tick 2");
        // The show's guide is skinned by a name, so it keeps a null skin, the default look.
        assertTrue(has(out, "stands up at 1.0 64.0 1.0 (skin null, name Guide)"), "the show's Notch-skinned guide: " + out);
    }

    @Test
    void placeholdersAreFilledForEachViewer() throws ReflectiveOperationException {
        // A server loads the addon's classes afresh; these tests share them, so the last look for
        // PlaceholderAPI (kept for 30 s) is forgotten.
        java.lang.reflect.Field looked = ai.resourcepack.addons.cutscenes.text.Placeholders.class.getDeclaredField("lookedAt");
        looked.setAccessible(true);
        looked.setLong(null, 0L);
        // The host is restarted so that PlaceholderAPI is loaded before the plug-in enables.
        host.stop();
        host = Host.start(dir);
        host.loadPlaceholderAPI();
        plugin = host.load(CutscenesPlugin.class);
        host.enableAll();
        // The expansion answers only "name", with the player's own name, so each viewer's title
        // shows their own name.
        new me.clip.placeholderapi.expansion.PlaceholderExpansion() {
            public String getIdentifier() { return "player"; }
            public String getAuthor() { return "test"; }
            public String getVersion() { return "1"; }
            public String onRequest(org.bukkit.OfflinePlayer p, String params) { return params.equals("name") ? p.getName() : null; }
        }.register();
        List<String> out = host.run("join alice op", "join bob", "perm alice story.vip true", "alice: /cutscene play show alice,bob", "tick 3");
        assertTrue(has(out, "alice> title: The show | for alice"), out::toString);
        assertTrue(has(out, "bob> title: The show | for bob"), out::toString);

        // {wish}: what each viewer typed into the dialog's field.
        out = host.run("tick 45", "dialog alice type wish cake", "dialog bob type wish a pony", "dialog alice 1", "dialog bob 1", "tick 5");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("alice> actionbar:") && l.endsWith("Guide: You wished for cake.")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("bob> actionbar:") && l.endsWith("Guide: You wished for a pony.")), out::toString);
    }

    @Test
    void withoutTheIconsAFadeBlindsAndSubtitlesCanGoToTheTitle() throws IOException {
        // Deleting the icons and reloading the engine takes away the pictures the fade and
        // letterbox use. The config then moves subtitles to the title.
        Path icons = dir.resolve("plugins/RPEngine/content/cutscenes/icons");
        try (var files = Files.list(icons)) {
            for (Path f : files.toList()) Files.delete(f);
        }
        ((ai.resourcepack.engine.RPEnginePlugin) host.server().getPluginManager().getPlugin("RPEngine")).reload();
        Path config = dir.resolve("plugins/RPECutscenes/config.yml");
        Files.writeString(config, Files.readString(config).replace("subtitle-style: actionbar", "subtitle-style: title"));
        List<String> out = host.run("join alice op", "alice: /cutscene reload", "alice: /cutscene play show", "tick 8");
        // Without icons the fade becomes 15 ticks of blindness and no bossbar letterbox is sent.
        // The subtitle goes on the title's second line.
        assertTrue(has(out, "alice> effect: blindness for 15 ticks"), "the fade: " + out);
        assertFalse(has(out, "bossbar"), "no letterbox: " + out);
        assertTrue(has(out, "alice> title:   | Guide: W"), "the subtitle on the title's second line: " + out);
    }
}
