package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.libs.common.scheduler.Tasks;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The few conventions every cutscene entity shares, in one place.
 *
 * <p>A cutscene entity is non-persistent and carries {@link #TAG}, so it can be recognised as ours.
 */
public final class Stage {

    /** Marks an entity as spawned by cutscenes. */
    public static final String TAG = "rpecutscenes";

    private Stage() {
    }

    /** Whether {@code e} was spawned by us. */
    public static boolean isOurs(Entity e) {
        return e.getScoreboardTags().contains(TAG);
    }

    /**
     * A tagged, non-persistent item display at {@code at}. When {@code audience} is given, the
     * display spawns hidden from everyone and is then shown to just those players.
     */
    public static ItemDisplay display(Plugin plugin, Location at, Collection<? extends Player> audience) {
        World world = at.getWorld();
        // The consumer runs before the entity is added to the world, so the display never appears
        // untagged, persistent or visible to all.
        ItemDisplay display = world.spawn(at, ItemDisplay.class, d -> {
            d.setPersistent(false);
            d.addScoreboardTag(TAG);
            d.setBillboard(Display.Billboard.FIXED);
            if (audience != null) {
                // Hidden by default, so only the audience shown below can see it.
                d.setVisibleByDefault(false);
            }
            // Smooth out moves over two ticks.
            glide(d, 2);
        });
        if (audience != null) {
            for (Player p : audience) {
                p.showEntity(plugin, display);
            }
        }
        return display;
    }

    /**
     * Ask the client to lerp toward the next position over {@code ticks}, clamped to 0..59; a no-op
     * on servers whose display API lacks the setter.
     */
    public static void glide(Display display, int ticks) {
        try {
            // Example: 100 is clamped to 59, and -3 to 0.
            display.setTeleportDuration(Math.max(0, Math.min(59, ticks)));
        } catch (NoSuchMethodError ignored) {
        }
    }

    /** Move an entity to {@code to}; on Folia through the scheduler's teleport, elsewhere a plain teleport. */
    public static void move(Entity entity, Location to) {
        // On Folia, the teleport goes through the scheduler rather than Entity.teleport.
        if (Tasks.folia()) {
            Tasks.teleport(entity, to);
        } else {
            entity.teleport(to);
        }
    }
}
