// Stand-in server (Minecraft server): runner verbs for chunks whose entities load, shader objects the engine
// finds in the world, and read-outs of maps and chunk tickets.
package standin;

import java.util.Arrays;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;

import ai.resourcepack.engine.api.ContentId;

final class PortalActions {
    private PortalActions() {
    }

    static void register(Host host) {
        // shader <ns:id> x y z [world]: a shader object the engine has in the world (one left from before, say)
        Host.action("shader", (h, a) -> {
            ContentId id = ContentId.parse(a[0]).orElseThrow(() -> new IllegalArgumentException("bad id " + a[0]));
            EngineActions.engine(h).shaderObjects().spawn(h.location(h.server().getWorlds().get(0), a, 1), id, 1)
                    .orElseThrow(() -> new IllegalArgumentException("no shader object " + id));
        });
        // despawn <entity id>: the entity is gone from the world, as when its chunk unloads (handles to it go stale)
        Host.action("despawn", (h, a) -> PlayerActions.entity(h, Integer.parseInt(a[0])).remove());
        // entitiesload <world> <chunk x> <chunk z>: the chunk's entities are loaded (EntitiesLoadEvent)
        Host.action("entitiesload", (h, a) -> {
            Chunk chunk = h.server().getWorld(a[0]).getChunkAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            h.server().getPluginManager().callEvent(new EntitiesLoadEvent(chunk, Arrays.asList(chunk.getEntities())));
        });
        // map <id> <player>: the server draws the map for a player who sees it
        Host.action("map", (h, a) -> {
            MapView map = h.server().getMap(Integer.parseInt(a[0]));
            if (map == null) throw new IllegalArgumentException("no map #" + a[0]);
            MapCanvas canvas = map.render(h.player(a[1]));
            int drawn = 0;
            for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) if (canvas.getPixel(x, y) != 0) drawn++;
            Out.print(a[1] + "> map #" + map.getId() + ": " + drawn + " of 16384 pixels drawn");
        });
        // tickets <world>: the chunks each plug-in keeps loaded
        Host.action("tickets", (h, a) -> {
            World world = h.server().getWorld(a[0]);
            world.getPluginChunkTickets().forEach((p, chunks) -> Out.print("tickets: " + p.getName() + " holds " + chunks.size() + " chunk(s)"));
        });
    }
}
