// Stand-in for the Bukkit API (Minecraft server): the entities of a chunk were loaded.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntitiesLoadEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Chunk chunk;
    private final List<Entity> entities;

    /**
     * Chunk has no getter here; Bukkit's extends ChunkEvent, which offers getChunk.
     */
    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        this.chunk = chunk;
        this.entities = entities;
    }

    public List<Entity> getEntities() { return entities; }
    @Override
    public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
