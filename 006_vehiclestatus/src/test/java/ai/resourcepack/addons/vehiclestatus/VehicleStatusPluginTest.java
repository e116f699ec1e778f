/*
 * Tests of the vehicle damage add-on. Vehicle definitions are written under the engine's content
 * folder before boot. Each test spawns vehicles, scripts impacts and ticks, then reads the health
 * the plugin keeps in each vehicle's data. Cases cover enabling with and without the engine,
 * damage and parts thrown off, filtering of weak and repeated contacts, two-vehicle impacts,
 * reading stored state back on upkeep, the status line interval, opting out, and the DamageState
 * round trip.
 */
package ai.resourcepack.addons.vehiclestatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VehicleCorner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class VehicleStatusPluginTest {
    /**
     * A car whose bumper and grille can come off, with two wheel parts and a status line every
     * second.
     */
    private static final String CAR = """
            weight: 20
            hitbox: {length: 4.0, width: 2.0, height: 1.5}
            parts: {bumper: [0.0, 0.3, 2.0], grille: [0.3, 0.5, 2.0], wheel_fl: [-0.9, 0.0, 1.4], wheel_rr: [0.9, 0.0, -1.4]}
            addons:
              vehicle-status:
                detachable-parts: [bumper, grille]
                wheel-parts: [wheel_fl, wheel_rr]
                status: {enabled: true, interval-seconds: 1}
            """;
    @TempDir
    Path dir;
    private Host host;
    private VehicleStatusPlugin plugin;

    private void start(String... definitions) throws IOException {
        Path vehicles = Files.createDirectories(dir.resolve("plugins/RPEngine/content/demo/vehicles"));
        // Arguments alternate name and YAML text; an odd count would run past the end of the
        // array.
        for (int i = 0; i < definitions.length; i += 2) Files.writeString(vehicles.resolve(definitions[i] + ".yml"), definitions[i + 1]);
        host = Host.start(dir);
        plugin = host.load(VehicleStatusPlugin.class);
        List<String> out = host.enableAll();
        // Every start checks that the add-on announced itself as active.
        assertTrue(out.contains("[INFO] [RPEVehicleStatus] Vehicle damage is active for definitions with addons.vehicle-status enabled."));
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    private Vehicle vehicle(int number) {
        return ((RPEnginePlugin) host.server().getPluginManager().getPlugin("RPEngine")).vehicles().byNumber(number).orElseThrow();
    }

    /**
     * Null until the plugin first stores health, which some tests assert.
     */
    private Double health(Vehicle v) {
        return v.data().get(new NamespacedKey(plugin, "health"), PersistentDataType.DOUBLE);
    }

    @Test
    void startsWithTheEngineAndDisablesItselfWithout() throws IOException {
        start();
        assertTrue(plugin.isEnabled());
        host.stop();
        // A separate folder, so the second host sees none of the first one's content; false starts
        // it without the engine.
        host = Host.start(dir.resolve("bare"), false);
        plugin = host.load(VehicleStatusPlugin.class);
        List<String> out = host.enableAll();
        assertFalse(plugin.isEnabled());
        assertTrue(out.contains("[SEVERE] [RPEVehicleStatus] RP Engine is not here; vehicle status has no vehicles to manage. Disabling."), out::toString);
    }

    @Test
    void aCrashHurtsThrowsOffPartsDisablesAndShowsTheStatus() throws IOException {
        start("car", CAR);
        // A front block impact of strength 16 with a rider on board is enough to drop health to 0.
        List<String> out = host.run("join alice", "vehicle demo:car 0 64 0", "mount alice v1", "impact v1 block 16 front");
        Vehicle car = vehicle(1);
        assertEquals(0.0, health(car));
        assertTrue(out.contains("engine> v1: scuffed front (strength 1.00)"), out::toString);
        assertEquals(java.util.Set.of("bumper", "grille"), car.detachedParts());
        assertTrue(out.contains("engine> v1: part bumper thrown off at 10.28 blocks/s (debris for 600 ticks)"), out::toString);
        // Both parts get the same push, 10.28 blocks/s, and stay as debris for 600 ticks.
        assertTrue(out.contains("engine> v1: part grille thrown off at 10.28 blocks/s (debris for 600 ticks)"), "each part gets the same push");
        assertFalse(car.isEnabled());
        assertFalse(car.damage().none());
        assertTrue(out.contains("alice> status: Health 0/100 (0%) destroyed"), out::toString);
    }

    @Test
    void weakAndRepeatedContactsAreFiltered() throws IOException {
        start("car", CAR);
        host.run("vehicle demo:car 0 64 0", "impact v1 block 2 front");
        Vehicle car = vehicle(1);
        // Strength 2 is under the minimum, so health stays unset rather than becoming 100.
        assertNull(health(car), "below the minimum severity nothing is stored");
        host.run("impact v1 block 6 front");
        double first = health(car);
        host.run("tick 2", "impact v1 block 8 front");
        // The peak was 6, and 6 × 1.35 = 8.1, so 8 two ticks later counts as the same contact and
        // is ignored.
        assertEquals(first, health(car), "the same contact within 4 ticks needs 1.35 times the peak");
        host.run("tick 2", "impact v1 block 8.2 front");
        // 8.2 is over the 8.1 bar, so it counts as a fresh hit.
        assertTrue(health(car) < first, "1.35 times the peak counts again");
        // Six more ticks pass the 4-tick window, so even 6 counts as a new contact.
        host.run("tick 6", "impact v1 block 6 front");
        assertTrue(health(car) < first, "after the gap the contact is new");
    }

    @Test
    void aTwoVehicleImpactChargesBothSides() throws IOException {
        start("car", CAR);
        // One impact naming a second vehicle takes health from both.
        host.run("vehicle demo:car 0 64 0", "vehicle demo:car 5 64 0", "impact v1 vehicle 6 front v2");
        assertTrue(health(vehicle(1)) < 100.0);
        assertTrue(health(vehicle(2)) < 100.0);
    }

    @Test
    void storedStateIsReadBackOnTheNextImpactAndOnUpkeep() throws IOException {
        start("car", CAR);
        host.run("vehicle demo:car 0 64 0");
        Vehicle car = vehicle(1);
        car.data().set(new NamespacedKey(plugin, "health"), PersistentDataType.DOUBLE, 50.0);
        // Writes an encoded damage state by hand so the test can see upkeep read it back.
        car.data().set(new NamespacedKey(plugin, "damage"), PersistentDataType.STRING, "1\n50.000\n0.500 0.000 0.000 0.000");
        host.run("tick 20");
        assertFalse(car.damage().none(), "upkeep applies the stored damage");
        assertTrue(car.handling()[0] < 1.0, "upkeep reasserts worn handling");
        host.run("impact v1 block 6 rear");
        assertTrue(health(car) < 50.0, "the next impact starts from the stored health");
        // Health set to zero outside any impact is still caught on the next upkeep.
        car.data().set(new NamespacedKey(plugin, "health"), PersistentDataType.DOUBLE, 0.0);
        host.run("tick 20");
        assertFalse(car.isEnabled(), "upkeep disables at the threshold");
        // The plugin marks vehicles it disabled with a byte under its disabled-by-damage key.
        assertNotNull(car.data().get(new NamespacedKey(plugin, "disabled-by-damage"), PersistentDataType.BYTE));
    }

    @Test
    void theStatusLineShowsOnItsIntervalOnlyWhileOccupied() throws IOException {
        start("car", CAR);
        List<String> empty = host.run("join alice", "vehicle demo:car 0 64 0", "tick 40");
        assertTrue(empty.stream().noneMatch(l -> l.startsWith("alice> status")));
        List<String> riding = host.run("mount alice v1", "tick 40");
        // A 1-second interval over 40 ticks gives exactly two status lines, and only while someone
        // rides.
        assertEquals(2, riding.stream().filter(l -> l.equals("alice> status: Health 100/100 (100%) operational")).count(), riding::toString);
    }

    @Test
    void vehiclesWithoutTheSectionOrDisabledAreLeftAlone() throws IOException {
        // One definition has no add-on section and the other has it switched off; strength 14
        // impacts must leave both untouched.
        start("plain", "weight: 20\nhitbox: {length: 4, width: 2, height: 1.5}\n",
                "off", "weight: 20\naddons:\n  vehicle-status:\n    enabled: false\n");
        host.run("vehicle demo:plain 0 64 0", "vehicle demo:off 5 64 0", "impact v1 block 14 front", "impact v2 block 14 front", "tick 20");
        for (int n = 1; n <= 2; n++) {
            assertNull(health(vehicle(n)));
            assertTrue(vehicle(n).isEnabled());
            assertTrue(vehicle(n).damage().none());
        }
    }

    @Test
    void damageEncodingRoundTrips() {
        DamageState state = DamageState.fresh(100);
        state.setHealth(42.5, 100);
        state.hurtZone(VehicleCorner.REAR_LEFT, 0.25);
        // A part name with a space must survive the round trip.
        state.hurtPart("door left", 0.5);
        DamageState back = DamageState.decode(state.encode(), 100);
        assertEquals(42.5, back.health());
        assertEquals(0.25, back.zone(VehicleCorner.REAR_LEFT));
        assertEquals(0.5, back.part("door left"));
        // Text that cannot be decoded gives a fresh state at the maximum passed in.
        assertEquals(100.0, DamageState.decode("garbage", 100).health(), "unreadable data starts fresh");
    }
}
