// Stand-in for MythicMobs: a mob of a MythicMobs type spawned at a place.
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.api.mobs.MythicMob;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * This stub carries only the mob type and place, unlike the MythicMobs event, which also gives the
 * spawned entity.
 */
public class MythicMobSpawnEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final MythicMob mobType;
    private final Location location;

    public MythicMobSpawnEvent(MythicMob mobType, Location location) {
        this.mobType = mobType;
        this.location = location;
    }

    public MythicMob getMobType() { return mobType; }
    public Location getLocation() { return location.clone(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
