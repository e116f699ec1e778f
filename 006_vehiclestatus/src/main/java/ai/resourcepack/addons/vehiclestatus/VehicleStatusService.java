/*
 * Turns vehicle impact events into persistent damage. Each impact gets a severity score and is
 * matched against recent contact with the same partner or area. A new or clearly harder contact
 * then drives extra impulse, scuffing, health loss, corner damage, per-part damage and possible
 * part detachment. Damage state is read from and written back to the vehicle's persistent data
 * container under plugin-namespaced keys. tick() advances the shared age counter that contact
 * episodes rely on, prunes stale episodes, and periodically reapplies handling, disablement and
 * the status display.
 */
package ai.resourcepack.addons.vehiclestatus;

import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VehicleCorner;
import ai.resourcepack.engine.api.VehicleDamage;
import ai.resourcepack.engine.api.Vehicles;
import ai.resourcepack.engine.api.event.VehicleImpactEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

final class VehicleStatusService implements Listener {
    /**
     * Contact with the same key seen within 4 ticks of its last sighting counts as the same
     * episode.
     */
    private static final long CONTACT_GAP_TICKS = 4L;
    /**
     * A continuing contact only causes damage again once its severity reaches 1.35 times the
     * episode peak; with a peak of 10 it needs 13.5 or more.
     */
    private static final double HARDER_CONTACT = 1.35;
    /**
     * In vehicle-on-vehicle hits, parts with exposure above 0.6 get a focus boost that rises
     * linearly up to 1 + 1.5 = 2.5 at exposure 1.0.
     */
    private static final double DIRECT_HIT = 1.5;
    private static final double DIRECT_FROM = 0.6;
    private final Vehicles vehicles;
    private final NamespacedKey healthKey, disabledKey, damageKey;
    private final Map<ContactKey, ImpactEpisode> contacts = new HashMap<>();
    /**
     * Only tick() increments this, so episode gaps and pruning are measured in calls to tick().
     */
    private long age;

    VehicleStatusService(Plugin plugin, Vehicles vehicles) {
        this.vehicles = vehicles;
        healthKey = new NamespacedKey(plugin, "health");
        disabledKey = new NamespacedKey(plugin, "disabled-by-damage");
        damageKey = new NamespacedKey(plugin, "damage");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onImpact(VehicleImpactEvent event) {
        // For two-vehicle impacts each side is applied with the other vehicle's id. A
        // single-vehicle impact passes null, so the contact area's name identifies its episode
        // instead.
        UUID firstOther = event.second() == null ? null : event.second().vehicle().uniqueId();
        apply(event.cause(), event.first(), firstOther);
        if (event.second() != null) {
            apply(event.cause(), event.second(), event.first().vehicle().uniqueId());
        }
    }

    private void apply(VehicleImpactEvent.Cause cause, VehicleImpactEvent.Outcome impact, UUID other) {
        Vehicle vehicle = impact.vehicle();
        StatusSettings settings = StatusSettings.of(vehicle).orElse(null);
        if (settings == null || !vehicle.isValid()) return;
        double squareness = CrashMath.squareness(impact.velocity(), impact.normal());
        double severity = CrashMath.severity(impact.closingSpeed(), impact.velocityChange().length(),
                impact.impulse(), vehicle.info().weight(), squareness);
        // Non-finite severities and hits below the configured minimum are dropped before the
        // episode map is touched.
        if (!Double.isFinite(severity) || severity < settings.minimumSeverity) return;
        ContactKey key = new ContactKey(vehicle.uniqueId(), cause,
                other == null ? impact.area().name() : other.toString());
        ImpactEpisode previous = contacts.get(key);
        boolean continuing = previous != null && age - previous.lastSeen <= CONTACT_GAP_TICKS;
        // A weaker follow-up within the gap only refreshes lastSeen, which extends the episode
        // without applying damage.
        if (continuing && severity < previous.peak * HARDER_CONTACT) {
            previous.lastSeen = age;
            return;
        }
        // A new episode starts from this severity. A harder hit inside a continuing episode keeps
        // the larger peak, which raises the bar for the next escalation.
        contacts.put(key, new ImpactEpisode(age, continuing ? Math.max(previous.peak, severity) : severity));
        amplifyCrash(vehicle, impact, severity, settings.crashForceMultiplier);

        VehicleLayout layout = VehicleLayout.of(vehicle, settings);
        DamageState state = load(vehicle, settings);
        var contactPoint = CrashMath.contactPoint(impact.contactOffset(), impact.area(), vehicle.info().hitbox());
        // Scuff intensity is capped at 1.0: severity 10 with durability 1 gives 0.5, and severity
        // 20 or more saturates.
        vehicle.scuff(impact.area(), contactPoint, Math.min(1.0, severity / 20.0 / settings.durability));
        double health = Math.max(0.0, state.health() - CrashMath.healthDamage(severity, settings.minimumSeverity,
                vehicle.info().weight(), settings.damageMultiplier, impact.area()) / settings.durability);
        state.setHealth(health, settings.maxHealth);
        hurtRegions(state, layout, contactPoint, severity, settings);
        List<String> lost = hurtParts(state, layout, contactPoint, severity, settings, cause);
        save(vehicle, state);
        throwOff(vehicle, layout, lost, impact, severity, settings);
        // Handling and mechanical damage are derived from the updated state immediately rather
        // than waiting for the 20-tick refresh in tick().
        reassert(vehicle, settings, state);
        disableIfNeeded(vehicle, settings, health);
        show(vehicle, settings, state);
    }

    private void hurtRegions(DamageState state, VehicleLayout layout, org.bukkit.util.Vector point,
                             double severity, StatusSettings settings) {
        // Only corners with positive exposure to the contact point are hurt. The corner's current
        // zone value goes into the formula, and the result is scaled by zoneMultiplier and divided
        // by durability.
        for (VehicleCorner corner : VehicleCorner.values()) {
            double exposure = layout.exposure(corner, point);
            if (exposure <= 0.0) continue;
            state.hurtZone(corner, CrashMath.zoneDamage(severity, settings.minimumSeverity,
                    exposure, state.zone(corner)) * settings.zoneMultiplier / settings.durability);
        }
    }

    private List<String> hurtParts(DamageState state, VehicleLayout layout, org.bukkit.util.Vector point,
                                   double severity, StatusSettings settings, VehicleImpactEvent.Cause cause) {
        List<String> lost = new ArrayList<>();
        for (VehicleLayout.Component part : layout.attached()) {
            double exposure = layout.exposure(part, point);
            if (exposure <= 0.0) continue;
            double focus = 1.0;
            if (cause == VehicleImpactEvent.Cause.VEHICLE && exposure > DIRECT_FROM) {
                // With exposure 0.8 the focus is 1 + 1.5 * (0.2 / 0.4) = 1.75.
                focus += DIRECT_HIT * (exposure - DIRECT_FROM) / (1.0 - DIRECT_FROM);
            }
            // Wheels use their own detach threshold, which feeds both the rupture damage and the
            // detach gate.
            double threshold = part.wheel() ? settings.wheelDetachSeverity : settings.detachSeverity;
            double incremental = CrashMath.partDamage(severity, settings.minimumSeverity, exposure,
                    VehicleLayout.fragility(part.bone()), state.part(part.bone()), focus, part.wheel());
            double rupture = CrashMath.ruptureDamage(severity, threshold, exposure);
            // The part takes the larger of gradual damage and rupture damage, and hurtPart returns
            // its accumulated total.
            double now = state.hurtPart(part.bone(), Math.max(incremental, rupture) * settings.zoneMultiplier / settings.durability);
            // A part becomes a detach candidate only once its accumulated damage reaches 1.0 and
            // the settings allow that bone to detach.
            if (now < 1.0 || !settings.detachable(part.bone())) continue;
            double gate = CrashMath.detachGate(threshold, state.part(part.bone()), settings.minimumSeverity);
            // The gate depends on the part's accumulated damage, so a worn part may come off at a
            // lower severity than the threshold alone.
            if (severity < gate) continue;
            lost.add(part.bone());
        }
        return lost;
    }

    private void throwOff(Vehicle vehicle, VehicleLayout layout, List<String> lost,
                          VehicleImpactEvent.Outcome impact, double severity, StatusSettings settings) {
        if (lost.isEmpty()) return;
        for (String bone : lost) {
            // Debris keeps the vehicle's velocity, is pushed back along the reversed normal by up
            // to 10 and lifted by up to 5. Severity 20 gives a push of 6 and a lift of 2.4.
            org.bukkit.util.Vector momentum = impact.velocity().clone()
                    .add(impact.normal().clone().multiply(-Math.min(10.0, severity * 0.3)))
                    .add(new org.bukkit.util.Vector(0.0, Math.min(5.0, severity * 0.12), 0.0));
            vehicle.detachPart(bone, momentum, impact.spinChange() * 1.25, settings.debrisTicks);
        }
    }

    private void amplifyCrash(Vehicle vehicle, VehicleImpactEvent.Outcome impact, double severity, double multiplier) {
        org.bukkit.util.Vector extra = CrashMath.extraVelocity(impact.velocityChange(), severity, multiplier);
        // A zero extra velocity means no impulse, so spin is not changed either.
        if (extra.lengthSquared() <= 0.0) return;
        // Spin is scaled by multiplier minus one and clamped to ±180, so a multiplier of 1 adds no
        // spin.
        double spin = Math.max(-180.0, Math.min(180.0, impact.spinChange() * (multiplier - 1.0)));
        vehicle.applyImpulse(extra, spin);
    }

    void tick() {
        age++;
        // Every 100 ticks, episodes idle for more than 100 ticks are removed so the map does not
        // keep every past contact.
        if (age % 100L == 0L) contacts.entrySet().removeIf(entry -> age - entry.getValue().lastSeen > 100L);
        for (Vehicle vehicle : vehicles.loaded()) {
            StatusSettings settings = StatusSettings.of(vehicle).orElse(null);
            if (settings == null || !vehicle.isValid()) continue;
            // Every 20 ticks the disable check and handling are re-derived from the persisted
            // state.
            if (age % 20L == 0L) {
                DamageState state = load(vehicle, settings);
                disableIfNeeded(vehicle, settings, state.health());
                reassert(vehicle, settings, state);
            }
            if (settings.showStatus && !vehicle.isEmpty() && age % settings.statusTicks == 0L) {
                show(vehicle, settings, load(vehicle, settings));
            }
        }
    }

    private void reassert(Vehicle vehicle, StatusSettings settings, DamageState state) {
        // Wear is 0 while health is at or above 65% of max and rises linearly to 1 at zero health.
        // At 32.5% it is 0.5, giving handling factors of 0.825 and 0.91 when mechanicalDamage is
        // 1.
        double worn = clamp((0.65 - state.health() / settings.maxHealth) / 0.65) * settings.mechanicalDamage;
        vehicle.setHandling(1.0 - 0.35 * worn, 1.0 - 0.18 * worn);
        // Handling is always set, and it is 1.0 on both axes when mechanicalDamage is zero; only
        // the damage model sync is skipped.
        if (settings.mechanicalDamage <= 0.0) return;
        if (pristine(vehicle, state)) {
            if (!vehicle.damage().none()) vehicle.setDamage(VehicleDamage.NONE);
            return;
        }
        VehicleDamage wanted = state.asVehicleDamage(VehicleLayout.of(vehicle, settings), settings);
        // The damage is only pushed when it differs from what the vehicle already reports.
        if (!wanted.equals(vehicle.damage())) vehicle.setDamage(wanted);
    }
    /**
     * Pristine means no corner has zone damage and the vehicle reports no detached parts.
     */
    private static boolean pristine(Vehicle vehicle, DamageState state) {
        for (VehicleCorner corner : VehicleCorner.values()) if (state.zone(corner) > 0.0) return false;
        return vehicle.detachedParts().isEmpty();
    }
    /**
     * NaN or infinite input maps to 0 instead of propagating.
     */
    private static double clamp(double value) { return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0; }

    private DamageState load(Vehicle vehicle, StatusSettings settings) {
        PersistentDataContainer data = vehicle.data();
        DamageState state = DamageState.decode(data.get(damageKey, PersistentDataType.STRING), settings.maxHealth);
        Double stored = data.get(healthKey, PersistentDataType.DOUBLE);
        // A stored health value overrides whatever health the encoded state carried.
        if (stored != null) state.setHealth(stored, settings.maxHealth);
        return state;
    }

    private void save(Vehicle vehicle, DamageState state) {
        PersistentDataContainer data = vehicle.data();
        data.set(damageKey, PersistentDataType.STRING, state.encode());
        data.set(healthKey, PersistentDataType.DOUBLE, state.health());
    }

    private void disableIfNeeded(Vehicle vehicle, StatusSettings settings, double health) {
        // Disabling happens at or below the percentage: with maxHealth 50 and disabledPercent 20,
        // a health of 10 disables.
        if (!settings.disableAtThreshold || health / settings.maxHealth * 100.0 > settings.disabledPercent) return;
        // The flag makes this a one-time action, because once the byte exists this method never
        // calls setEnabled(false) again.
        if (!vehicle.data().has(disabledKey, PersistentDataType.BYTE)) {
            vehicle.data().set(disabledKey, PersistentDataType.BYTE, (byte) 1);
            vehicle.setEnabled(false);
        }
    }

    private void show(Vehicle vehicle, StatusSettings settings, DamageState state) {
        if (!settings.showStatus) return;
        double health = state.health();
        // Health prints as a whole number when it rounds to one at one decimal. For example, 12.04
        // becomes 120 and prints "12", while 12.3 prints "12.3".
        long rounded = Math.round(health * 10.0);
        String healthText = rounded % 10L == 0L ? Long.toString(rounded / 10L)
                : String.format(Locale.ROOT, "%.1f", health);
        long percent = Math.round(100.0 * health / settings.maxHealth);
        // The bodywork label comes from the most damaged corner zone.
        String condition = worst(state).name().toLowerCase(Locale.ROOT);
        String stateText = health <= 0.0 ? "&4destroyed" : vehicle.isEnabled() ? "&aoperational" : "&edisabled";
        vehicle.showStatus(settings.statusFormat
                .replace("{health}", healthText)
                .replace("{max_health}", format(settings.maxHealth))
                .replace("{health_percent}", Long.toString(percent))
                .replace("{bodywork}", condition)
                .replace("{state}", stateText));
    }

    private static DamageState.Condition worst(DamageState state) {
        double worst = 0.0;
        for (VehicleCorner corner : VehicleCorner.values()) worst = Math.max(worst, state.zone(corner));
        return DamageState.conditionOf(worst);
    }

    private static String format(double value) {
        return value == Math.rint(value) ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    private record ContactKey(java.util.UUID vehicle, VehicleImpactEvent.Cause cause, String contact) {}
    /**
     * The peak is fixed when the episode is created, and only lastSeen is updated while the
     * contact continues.
     */
    private static final class ImpactEpisode { final double peak; long lastSeen; ImpactEpisode(long seen, double peak) { lastSeen = seen; this.peak = peak; } }
}
