// Stand-in server (Minecraft server): the runner's lines for the cutscene editor stand-in and for RP Engine dialogs.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;

final class CutsceneActions {
    private CutsceneActions() {
    }

    static void register(Host host) {
        // editor start <port> | editor put <scene> <file.json> | editor play <scene> | editor expire <scene>
        Host.action("editor", (h, a) -> {
            try {
                switch (a[0]) {
                    case "start" -> Out.print("editor> listening on " + EditorServer.startLocal(Integer.parseInt(a[1])).url());
                    case "put" -> EditorServer.local().put(EditorServer.local().session(a[1]),
                            JsonParser.parseString(Files.readString(Path.of(a[2]))).getAsJsonObject());
                    case "play" -> EditorServer.local().play(EditorServer.local().session(a[1]));
                    case "expire" -> EditorServer.local().expire(EditorServer.local().session(a[1]));
                    default -> throw new IllegalArgumentException("editor start|put|play|expire");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // respawn alice: the player respawns at the world's spawn
        Host.action("respawn", (h, a) -> {
            org.bukkit.entity.Player p = h.player(a[0]);
            p.teleport(p.getWorld().getSpawnLocation());
            h.server().getPluginManager().callEvent(new org.bukkit.event.player.PlayerRespawnEvent(p, p.getLocation()));
        });
        // advancement alice <key>: the player completes an advancement
        Host.action("advancement", (h, a) -> h.server().getPluginManager().callEvent(new org.bukkit.event.player.PlayerAdvancementDoneEvent(
                h.player(a[0]), new org.bukkit.advancement.Advancement(org.bukkit.NamespacedKey.fromString(a[1])))));
        // world <name>: a new world with a stone floor at y 63 (tp alice x y z <name> goes there)
        Host.action("world", (h, a) -> h.server().addWorld(new org.bukkit.World(a[0], 63)));
        // mythic <mob type> x y z [world]: MythicMobs spawns a mob of that type there (needs --mythic)
        Host.action("mythic", (h, a) -> h.server().getPluginManager().callEvent(new io.lumine.mythic.bukkit.events.MythicMobSpawnEvent(
                new io.lumine.mythic.api.mobs.MythicMob(a[0]), h.location(h.server().getWorlds().get(0), a, 1))));
        // stand x y z tag <tag> | stand x y z npc <name>: an armour stand with that scoreboard tag, or an NPC
        // (an entity with "NPC" metadata) of that name, stands there; `click alice right entity <id>` clicks it
        Host.action("stand", (h, a) -> {
            org.bukkit.World w = h.server().getWorlds().get(0);
            org.bukkit.entity.ArmorStand s = w.spawn(h.location(w, a, 0), org.bukkit.entity.ArmorStand.class, e -> {
                if (a[3].equals("npc")) {
                    e.setCustomName(a[4]);
                    e.setMetadata("NPC", true);
                } else e.addScoreboardTag(a[4]);
            });
            Out.print("entity #" + s.getEntityId() + " stands at " + a[0] + " " + a[1] + " " + a[2]);
        });
        // gamemode alice <mode>: the player switches game mode, unless that is cancelled; prints the mode they are in
        Host.action("gamemode", (h, a) -> {
            org.bukkit.entity.Player p = h.player(a[0]);
            p.setGameMode(org.bukkit.GameMode.valueOf(a[1].toUpperCase(java.util.Locale.ROOT)));
            Out.to(p.getName(), "game mode", p.getGameMode().name().toLowerCase(java.util.Locale.ROOT));
        });
        // spectate alice x y z: a spectator's own teleport (the spectator menu), unless that is cancelled
        Host.action("spectate", (h, a) -> {
            org.bukkit.entity.Player p = h.player(a[0]);
            boolean moved = p.teleport(h.location(p.getWorld(), a, 1), org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.SPECTATE);
            Out.to(p.getName(), "spectator teleport", moved ? "done" : "cancelled");
        });
        // burn <entity id>: the entity catches fire, unless that is cancelled
        Host.action("burn", (h, a) -> {
            org.bukkit.event.entity.EntityCombustEvent fire = new org.bukkit.event.entity.EntityCombustEvent(PlayerActions.entity(h, Integer.parseInt(a[0])), 5);
            h.server().getPluginManager().callEvent(fire);
            Out.print("entity #" + a[0] + (fire.isCancelled() ? " does not burn" : " burns"));
        });
        // sees alice bob: whether alice sees bob
        Host.action("sees", (h, a) -> Out.to(a[0], "sees " + a[1], h.player(a[0]).canSee(h.player(a[1])) ? "yes" : "no"));
        // dialog alice <button number>: the player clicks a button of the engine dialog they see;
        // dialog alice type <key> <text>: the player types the text into that field of the dialog
        Host.action("dialog", (h, a) -> {
            if (a[1].equals("type")) EngineActions.engine(h).dialogs().type(h.player(a[0]), a[2], String.join(" ", java.util.Arrays.copyOfRange(a, 3, a.length)));
            else EngineActions.engine(h).dialogs().click(h.player(a[0]), Integer.parseInt(a[1]));
        });
    }
}
