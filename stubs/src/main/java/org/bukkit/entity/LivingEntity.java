// Stand-in for the Bukkit API (Minecraft server): an entity with health and eyes.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import standin.Out;

public class LivingEntity extends Entity {
    private double health = 20.0;
    private boolean ai = true, collidable = true;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final org.bukkit.inventory.EntityEquipment equipment = new org.bukkit.inventory.EntityEquipment();

    public org.bukkit.inventory.EntityEquipment getEquipment() { return equipment; }
    private boolean removeWhenFarAway = true;
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }
    private boolean invisible, canPickupItems;
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setCanPickupItems(boolean pickup) { this.canPickupItems = pickup; }
    public void swingMainHand() { Out.print("entity> " + getName() + " swings its main hand"); }
    public void swingOffHand() { Out.print("entity> " + getName() + " swings its off hand"); }
    public void playHurtAnimation(float yaw) { Out.print("entity> " + getName() + " flinches"); }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
        this.health = health;
    }

    public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    /** The attribute with its vanilla default (max health 20, movement speed 0.1, jump strength 0.42). */
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute is created on first request with a fixed default, so this never returns
        // null, whereas Bukkit returns null for an attribute that the entity's kind does not have.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, switch (a) {
            case MAX_HEALTH -> 20.0;
            case MOVEMENT_SPEED -> this instanceof Player ? 0.1 : 0.25;
            case JUMP_STRENGTH -> 0.42;
        }));
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        if (this instanceof Player p) Out.print(p.getName() + "> effect: " + effect.getType().getKey().getKey() + " for " + effect.getDuration() + " ticks");
        return true;
    }

    public boolean addPotionEffects(Collection<PotionEffect> list) {
        list.forEach(this::addPotionEffect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    /**
     * This stub gives one fixed eye height for every living entity, while in Bukkit it depends on
     * the entity's kind and pose, for example a sneaking player.
     */
    public double getEyeHeight() { return 1.62; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
    public void setAI(boolean ai) { this.ai = ai; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }

    @Override
    public double getHeight() { return 1.8; }
}
