// Stand-in server (Minecraft server): runner verbs for what RP Engine does on its own while players ride and place its models.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.VehicleInput;
import ai.resourcepack.engine.api.event.ModelPlaceEvent;
import ai.resourcepack.engine.api.event.VehicleBailEvent;

final class RideActions {
    private RideActions() {
    }

    static void register(Host host) {
        // keys alice [w] [a] [s] [d] [jump] [sneak] [sprint]: the keys the rider holds from now on (none: lets go)
        Host.action("keys", (h, a) -> {
            List<String> keys = Arrays.stream(a).skip(1).map(k -> k.toLowerCase(Locale.ROOT)).toList();
            boolean w = keys.contains("w"), s = keys.contains("s"), left = keys.contains("a"), right = keys.contains("d");
            riding(h, a[0]).drive(new VehicleInput(!keys.isEmpty(), w == s ? 0 : w ? 1 : -1, left == right ? 0 : left ? -1 : 1,
                    w, s, left, right, keys.contains("jump"), keys.contains("sneak"), keys.contains("sprint")));
        });
        // stepoff alice: the rider taps shift
        Host.action("stepoff", (h, a) -> riding(h, a[0]).exit(h.player(a[0])));
        // bail alice: a bad landing throws the rider off, unless a listener cancels it
        Host.action("bail", (h, a) -> {
            Player p = h.player(a[0]);
            Vehicle v = riding(h, a[0]);
            VehicleBailEvent event = new VehicleBailEvent(v, p);
            h.server().getPluginManager().callEvent(event);
            if (event.isCancelled()) Out.print("engine> " + p.getName() + " stays on " + v.label() + " (bail cancelled)");
            else v.exit(p);
        });
        // place alice x y z: right-clicks with the engine item in hand, placing what it places into that block
        Host.action("place", (h, a) -> {
            Player p = h.player(a[0]);
            RPEnginePlugin engine = EngineActions.engine(h);
            ItemStack held = p.getInventory().getItemInMainHand();
            ContentId item = engine.items().idOf(held).orElseThrow(() -> new IllegalArgumentException(a[0] + " holds no engine item"));
            ContentId model = engine.definition("items", item).flatMap(d -> d.string("places")).flatMap(ContentId::parse)
                    .orElseThrow(() -> new IllegalArgumentException(item + " places nothing"));
            Block block = p.getWorld().getBlockAt(h.location(p.getWorld(), a, 1));
            ModelPlaceEvent event = new ModelPlaceEvent(p, model, block);
            h.server().getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                Out.print("engine> " + p.getName() + " may not place " + model + " there");
                return;
            }
            Location at = block.getLocation().add(0.5, 0, 0.5);
            at.setYaw(p.getLocation().getYaw());
            if (engine.vehicles().spawn(at, model).isEmpty()) return;
            held.setAmount(held.getAmount() - 1);
            p.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
        });
        // state v1: what the engine knows of a vehicle
        Host.action("state", (h, a) -> {
            Vehicle v = EngineActions.vehicle(h, a[0]);
            Out.print(String.format(Locale.ROOT, "engine> %s: %s, entity #%d at %s, heading %.0f, speed %.2f%s, riders %s, data %s",
                    v.label(), v.id(), v.entity().getEntityId(), Out.where(v.location()), v.heading(), v.groundSpeed(),
                    v.is(ai.resourcepack.engine.api.VehicleState.REVERSING) ? " backwards" : "",
                    v.occupants().stream().map(Player::getName).toList(), v.data().getKeys()));
        });
    }

    private static Vehicle riding(Host h, String player) {
        return EngineActions.engine(h).vehicles().of(h.player(player))
                .orElseThrow(() -> new IllegalArgumentException(player + " rides nothing"));
    }
}
