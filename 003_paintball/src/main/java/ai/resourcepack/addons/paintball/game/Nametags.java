package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.text.Text;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Name tags drawn as text displays riding each living player during a match.
 *
 * <p>Each player carries two passengers: a named tag, hidden by default and shown only to allies
 * (and to enemies if enabled), and a blank, transparent blocker display.</p>
 */
public final class Nametags {

    /**
     * How far, in blocks, the named tag is lifted above where it rides.
     */
    private static final float ABOVE = 0.30f;

    /** Scoreboard tag marking our displays, so they can be found among a player's passengers. */
    private static final String MARK = "paintball_nametag";

    /** Teleports the entity after unmounting any of our tag displays riding it. */
    public static boolean teleport(Entity p, Location to) {
        // Only our displays are unmounted, and other passengers stay. tick() mounts them again
        // afterwards.
        for (Entity rider : p.getPassengers())
            if (rider.getScoreboardTags().contains(MARK)) p.removePassenger(rider);
        return p.teleport(to);
    }

    private final Game game;
    /** The named display riding each player, by player id. */
    private final Map<UUID, TextDisplay> tags = new HashMap<>();
    /** The blank display riding each player alongside the tag, by player id. */
    private final Map<UUID, TextDisplay> blockers = new HashMap<>();

    Nametags(Game game) { this.game = game; }

    void tick() {
        Settings s = game.settings();
        // Displays exist only while the setting is on, during FREEZE or LIVE.
        boolean on = s.nametagsBehindBlocks
                && (game.phase == Game.Phase.FREEZE || game.phase == Game.Phase.LIVE);
        game.hud.gameNameTags(!on, s.nametagsEnemies);
        // Outside those phases, or with the setting off, every display is removed each tick.
        if (!on) { clear(); return; }

        // Ids of players given displays this tick. Everyone else's are dropped below.
        Set<UUID> wearing = new HashSet<>();
        for (GamePlayer gp : game.active()) {
            LivingEntity victim = gp.body();
            if (victim == null || gp.paint == null) continue;
            // Dead players get no tag.
            if (!gp.alive) continue;
            // Neither do spectators.
            if (victim instanceof Player pl && pl.getGameMode() == GameMode.SPECTATOR) continue;
            wearing.add(gp.id);

            TextDisplay tag = ride(tags, gp, victim, s, true);
            ride(blockers, gp, victim, s, false);

            for (GamePlayer viewer : game.active()) {
                Player p = viewer.player();
                if (p == null) continue;
                // Allies always; enemies only if enabled. Never yourself.
                boolean may = viewer != gp && (game.allies(viewer, gp) || s.nametagsEnemies);
                // Visibility is only changed when it differs, so viewers are not sent a show or
                // hide every tick.
                if (may != p.canSee(tag)) {
                    if (may) { p.showEntity(game.plugin, tag); }
                    else { p.hideEntity(game.plugin, tag); }
                }
            }
        }
        // Displays of players who no longer qualify are removed.
        drop(tags, wearing);
        drop(blockers, wearing);
    }

    void clear() {
        for (TextDisplay t : tags.values()) if (t.isValid()) t.remove();
        for (TextDisplay b : blockers.values()) if (b.isValid()) b.remove();
        tags.clear();
        blockers.clear();
    }

    /**
     * Returns the player's display from the map, spawning a new one if it is missing or invalid,
     * and mounts it on the player if it is not already riding them.
     */
    private TextDisplay ride(Map<UUID, TextDisplay> from, GamePlayer gp, LivingEntity victim, Settings s, boolean tag) {
        TextDisplay display = from.get(gp.id);
        if (display == null || !display.isValid()) {
            // The blocker gets empty text.
            display = spawn(victim.getLocation(), tag ? text(gp, s) : "", tag);
            from.put(gp.id, display);
        }
        // Remounts a display that was dismounted, for example by teleport().
        if (!victim.getPassengers().contains(display)) {
            // A display can ride only one vehicle, so it leaves any other first.
            if (display.isInsideVehicle()) display.leaveVehicle();
            // Brought to the player first if it is in another world or more than two blocks away.
            if (!display.getWorld().equals(victim.getWorld())
                    || display.getLocation().distanceSquared(victim.getLocation()) > 4.0)
                display.teleport(victim.getLocation());
            victim.addPassenger(display);
        }
        return display;
    }

    private static void drop(Map<UUID, TextDisplay> from, Set<UUID> keep) {
        Iterator<Map.Entry<UUID, TextDisplay>> it = from.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TextDisplay> e = it.next();
            if (keep.contains(e.getKey())) continue;
            // Removed from the world and from the map together.
            e.getValue().remove();
            it.remove();
        }
    }

    // A {team_colour} or {team_color} placeholder standing on its own, not preceded by '<', ':' or
    // '/'; it is turned into a colour tag.
    private static final Pattern BARE_COLOUR = Pattern.compile("(?<![<:/])\\{team_colou?r}");

    /**
     * Bare placeholders are replaced first. For example, "{team_colour}{player}" becomes
     * "<#aabbcc>" followed by the escaped name, while "<{team_colour}>" keeps its brackets and
     * takes the raw hex.
     */
    private static String text(GamePlayer gp, Settings s) {
        String colour = gp.paint.color().asHexString();
        // Remaining placeholders take the raw hex; the player name is escaped for MiniMessage.
        String format = BARE_COLOUR.matcher(s.nametagFormat).replaceAll("<" + colour + ">")
                .replace("{team_colour}", colour).replace("{team_color}", colour)
                .replace("{player}", Text.MM.escapeTags(gp.name));
        // Parsed as MiniMessage, then turned into a legacy string for setText.
        return Text.legacy(Text.mm(format));
    }

    /**
     * Spawns a non-persistent text display. The named one is hidden by default, billboarded,
     * slightly raised and on a translucent background; the other is blank with a transparent background.
     */
    private TextDisplay spawn(Location at, String text, boolean tag) {
        return at.getWorld().spawn(at, TextDisplay.class, e -> {
            e.setPersistent(false);
            e.addScoreboardTag("paintball");
            e.addScoreboardTag(MARK);
            e.setText(text);
            e.setDefaultBackground(false);

            if (!tag) {
                // Fully transparent, so the blank display shows nothing.
                e.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                return;
            }

            // Hidden from everyone until tick shows it to each allowed viewer.
            e.setVisibleByDefault(false);
            e.setBillboard(Display.Billboard.CENTER);
            // Not see-through, so blocks hide the tag.
            e.setSeeThrough(false);
            e.setShadowed(false);
            // Translucent black background.
            e.setBackgroundColor(Color.fromARGB(64, 0, 0, 0));
            e.setTransformation(new Transformation(
                new Vector3f(0, ABOVE, 0), new AxisAngle4f(),
                new Vector3f(1, 1, 1), new AxisAngle4f()));
        });
    }
}
