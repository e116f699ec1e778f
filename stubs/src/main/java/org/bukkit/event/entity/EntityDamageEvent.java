// Stand-in for the Bukkit API (Minecraft server): an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    /**
     * Cause and damage have no getters here; Bukkit has getCause, getDamage and setDamage.
     */
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    /**
     * Holds a subset of Bukkit's causes.
     */
    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, BLOCK_EXPLOSION,
        ENTITY_EXPLOSION, VOID, LIGHTNING, STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK, THORNS, CUSTOM, FLY_INTO_WALL, HOT_FLOOR,
        CRAMMING, FREEZE, KILL
    }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override
    public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
