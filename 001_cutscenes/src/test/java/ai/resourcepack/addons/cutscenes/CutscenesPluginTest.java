/*
 * Plays the plug-in end to end inside a host started in a temporary folder and checks the lines it
 * prints and the files it writes under the plugins folder. Each test starts the host, loads
 * CutscenesPlugin, enables every plug-in, then drives joins, commands, wand clicks, tab requests
 * and ticks as scripted lines through host.run. The host and plug-in of the running test live in
 * the fields, and stop shuts that host down after each test. The cases cover startup with and
 * without the engine, the wand with create and delete, reload with tab completion, the editor
 * round trip and the update notice.
 */
package ai.resourcepack.addons.cutscenes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.EditorServer;
import standin.Host;
import standin.UpdateServer;

/** The plug-in starts, and its command, wand and scene files work. */
class CutscenesPluginTest {
    /**
     * A fresh folder per test, so config, scene files and installed engine content never carry
     * from one test into the next.
     */
    @TempDir
    Path dir;
    Host host;
    CutscenesPlugin plugin;

    /**
     * The plug-in is loaded before enableAll so that it takes part in that enable pass; the
     * returned lines are what the pass printed.
     */
    List<String> start(boolean engine) {
        host = Host.start(dir, engine);
        plugin = host.load(CutscenesPlugin.class);
        return host.enableAll();
    }

    /**
     * The null check covers a test that failed before any host was started.
     */
    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /**
     * Matches on a substring, so a test only needs a distinctive part of a line and not its prefix
     * such as the player or console name.
     */
    static boolean has(List<String> out, String part) {
        return out.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void startsInstallsContentCountsBadScenesAndSweepsStrays() throws IOException {
        // The bad scene and the tagged armor stand both exist before the plug-in loads, so
        // enabling must count one scene that would not load and sweep one stray entity.
        Path scenes = Files.createDirectories(dir.resolve("plugins/RPECutscenes/scenes"));
        Files.writeString(scenes.resolve("broken.json"), "{\"format\": 2}");
        host = Host.start(dir);
        World world = host.server().getWorlds().get(0);
        ArmorStand stray = world.spawn(world.getSpawnLocation(), ArmorStand.class, a -> a.addScoreboardTag("rpecutscenes"));
        plugin = host.load(CutscenesPlugin.class);
        List<String> out = host.enableAll();
        assertTrue(has(out, "Installed into RP Engine, which reloaded once"), out::toString);
        assertTrue(has(out, "Scenes   1 would not load"), out::toString);
        assertTrue(has(out, "Removed 1 stray cutscene entity."), out::toString);
        assertFalse(stray.isValid());
        // The engine content is installed under the RP Engine folder during enable, and the engine
        // reloads once for it.
        assertTrue(Files.exists(dir.resolve("plugins/RPEngine/content/cutscenes/emotes/cutscenes.json")));
        assertTrue(plugin.isEnabled());
    }

    @Test
    void withoutTheEngineItDisablesItself() {
        // Without the engine, enabling prints why and then leaves the plug-in disabled.
        List<String> out = start(false);
        assertTrue(has(out, "RP Engine isn't here"), out::toString);
        assertFalse(plugin.isEnabled());
    }

    @Test
    void wandMarksABoxThatCreateTurnsIntoASceneAndDeleteRemoves() {
        start(true);
        // Create before any corners is refused. Corners 0,63,0 and 300,70,0 span 300-0+1=301 by
        // 70-63+1=8 by 1, past the 128 limit in x, so that corner is refused. 9,66,9 then gives
        // 10×4×10 with the first corner. "Bad!" fails the id rule, the first intro is made and the
        // second is a duplicate.
        List<String> out = host.run("join alice op", "alice: /cutscene create early",
                "alice: /cutscene wand", "click alice left block 0 63 0", "click alice right block 300 70 0",
                "click alice right block 9 66 9", "alice: /cutscene create Bad!", "alice: /cutscene create intro",
                "alice: /cutscene create intro", "alice: /cutscene list");
        assertTrue(has(out, "Mark two corners with the wand first"), out::toString);
        assertTrue(has(out, "Corner 1: 0, 63, 0"), out::toString);
        assertTrue(has(out, "That box is 301×8×1; a scene covers at most 128×96×128."), out::toString);
        assertTrue(has(out, "Corner 2: 9, 66, 9 (10×4×10)"), out::toString);
        assertTrue(has(out, "A scene id is a-z"), out::toString);
        assertTrue(has(out, "Made intro."), out::toString);
        assertTrue(has(out, "There already is a scene called intro."), out::toString);
        assertTrue(has(out, "1 scenes: intro"), out::toString);
        assertTrue(Files.exists(dir.resolve("plugins/RPECutscenes/scenes/intro.json")));
        // The scene's area keeps the lower corner as its min, here the first corner 0,63,0.
        assertArrayEquals(new int[]{0, 63, 0}, plugin.scenes().get("intro").orElseThrow().scene().area.min);

        // Bob joins without op, so his delete is refused, while alice's delete also removes the
        // scene file.
        out = host.run("alice: /cutscene delete intro", "join bob", "bob: /cutscene delete intro");
        assertTrue(has(out, "Deleted intro."), out::toString);
        assertTrue(has(out, "bob> chat: Cutscenes » You can't do that."), out::toString);
        assertFalse(Files.exists(dir.resolve("plugins/RPECutscenes/scenes/intro.json")));
    }

    @Test
    void reloadRereadsConfigAndScenesAndTabCompletes() throws IOException {
        start(true);
        Path config = dir.resolve("plugins/RPECutscenes/config.yml");
        // The editor is turned off in the config before reload, and walk's example file is copied
        // under the id intro, so reload counts one scene.
        Files.writeString(config, Files.readString(config).replace("edit:\n  enabled: true", "edit:\n  enabled: false"));
        Files.writeString(dir.resolve("plugins/RPECutscenes/scenes/intro.json"), Files.readString(
                Path.of("example/scenes/walk.json")).replace("\"walk\"", "\"intro\""));
        // "pl" completes to play and "play i" to the scene id intro. Bob, who is not an operator,
        // is offered only skip for "s".
        List<String> out = host.run("join alice op", "alice: /cutscene reload", "alice: /cutscene edit intro",
                "tab alice: /cutscene pl", "tab alice: /cutscene play i", "join bob", "tab bob: /cutscene s");
        assertTrue(has(out, "Reloaded; 1 scenes."), out::toString);
        assertTrue(has(out, "The web editor is turned off here."), out::toString);
        assertTrue(has(out, "alice> tab: [play]"), out::toString);
        assertTrue(has(out, "alice> tab: [intro]"), out::toString);
        assertTrue(has(out, "bob> tab: [skip]"), out::toString);
    }

    @Test
    void editSendsTheLinkPullsEditsPreviewsPlaysAndEndsOnExpiry() throws IOException {
        Path folder = Files.createDirectories(dir.resolve("plugins/RPECutscenes/scenes"));
        String walk = Files.readString(Path.of("example/scenes/walk.json"));
        Files.writeString(folder.resolve("walk.json"), walk);
        start(true);
        host.run("editor start 0");
        Path config = dir.resolve("plugins/RPECutscenes/config.yml");
        // The configured editor address is swapped for the local editor's url before the reload
        // reads it; the tick lets the session open.
        Files.writeString(config, Files.readString(config).replace("https://studio.editor.example", EditorServer.local().url()));
        EditorServer editor = EditorServer.local();
        List<String> out = host.run("join alice op", "alice: /cutscene reload", "alice: /cutscene edit walk", "tick 1");
        assertTrue(has(out, "editor> session s1 opened on walk for alice"), out::toString);
        assertTrue(has(out, "Open walk in the editor " + editor.url() + "/edit/s1"), out::toString);

        // An edit adds a command the saved scene did not have, and a play is asked for.
        Path edited = dir.resolve("edited.json");
        // The edit raises length from 60 to 80, adds a key the plug-in does not know, inserts a
        // command at t 31 and adds an after block. The unknown key must survive into the saved
        // file unchanged.
        Files.writeString(edited, walk.replace("\"length\": 60", "\"length\": 80")
                .replace("\"markers\"", "\"settings2\": 1, \"markers\"")
                .replace("{\"t\": 30, \"kind\": \"command\"", "{\"t\": 31, \"kind\": \"command\", \"text\": \"cutscene list\"}, {\"t\": 30, \"kind\": \"command\"")
                .replace("\"end\": \"return\"", "\"end\": \"return\", \"after\": {\"commands\": [\"cutscene stats walk\"]}"));
        out = host.run("editor put walk " + edited, "tick 50");
        assertTrue(has(out, "Saved walk from the editor (revision 2)."), out::toString);
        assertEquals(80, plugin.scenes().get("walk").orElseThrow().scene().length);
        assertTrue(Files.readString(folder.resolve("walk.json")).contains("settings2"), "kept verbatim");

        // A preview skips the scene's commands and its after block, so the after command's "walk
        // since" output must not appear.
        out = host.run("editor play walk", "tick 120");
        assertTrue(has(out, "Previewing walk."), out::toString);
        assertTrue(has(out, "Forgot 0 trigger records of alice."), out::toString);
        assertTrue(has(out, "Preview skipped the command /cutscene list"), out::toString);
        assertTrue(has(out, "Preview: what comes after the scene is not run."), out::toString);
        assertFalse(has(out, "walk since"), out::toString);

        // Expiring the session tells the player it has ended.
        out = host.run("editor expire walk", "tick 60");
        assertTrue(has(out, "The editor session for walk has ended."), out::toString);
    }

    @Test
    void holdersOfTheUpdatePermissionHearOfANewVersion() {
        // The update server reports 9.9.9 for this id. Only alice, an operator, is told; bob is
        // not. The finally block clears it, so later tests see no newer version.
        UpdateServer.local().latest(141275, "9.9.9");
        try {
            start(true);
            List<String> out = host.run("join alice op", "join bob", "tick 5");
            assertTrue(has(out, "alice> chat: Cutscenes » RPE Cutscenes 9.9.9 is out (you run 1.0.0). Download · Discord"), out::toString);
            assertFalse(has(out, "bob> chat: Cutscenes » RPE Cutscenes 9.9.9"), out::toString);
        } finally {
            UpdateServer.local().latest(141275, null);
        }
    }
}
