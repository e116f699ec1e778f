/*
 * Handles the /portals command and its tab completion. onCommand lowercases the first argument and
 * hands off to one private handler per subcommand. Each handler guards itself through player() and
 * allowed(), which send the refusal message themselves, so a handler only has to return when
 * either one fails. Toggle and remove act on the pair that plugin.placer().nearest finds within
 * REACH. They pick the own or the others permission by comparing the pair's owner with the player,
 * then choose their reply from the pair's state after the call, because event listeners can stop
 * the change. Tab completion offers only the subcommands whose gating node the sender holds,
 * narrowed to those that start with what has been typed.
 */
package ai.resourcepack.addons.portals.command;

import ai.resourcepack.addons.portals.PortalsPlugin;
import ai.resourcepack.addons.portals.place.Placer;
import ai.resourcepack.addons.portals.portal.Pair;
import ai.resourcepack.addons.portals.portal.PortalClicks;
import ai.resourcepack.addons.portals.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** The /portals command and its tab completion. */
public final class PortalsCommand implements TabExecutor {

    /**
     * Permission nodes checked by the reload and debug handlers; tab completion also uses them to
     * decide whether to offer those two words.
     */
    public static final String RELOAD = "portals.reload";
    public static final String DEBUG = "portals.debug";

    /** How far away a pair may be to be toggled or removed by command, in blocks. */
    private static final double REACH = 8;

    private final PortalsPlugin plugin;

    public PortalsCommand(PortalsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the empty string falls through to the usage message. Locale.ROOT keeps
        // "MARK" matching "mark" whatever the server's default locale is.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "mark" -> mark(sender);
            case "place" -> place(sender, args);
            case "toggle" -> toggle(sender);
            case "remove" -> remove(sender);
            case "removeall" -> removeAll(sender, args);
            case "reload" -> reload(sender);
            case "debug" -> debug(sender);
            default -> say(sender, "usage");
        }
        // Always true, because every path has already sent its own message; returning false would
        // make Bukkit also print the plugin.yml usage text.
        return true;
    }

    private void say(CommandSender to, String key) {
        Text.send(to, plugin.message(key));
    }

    /**
     * Returns null for a console or command-block sender after telling it so, and every caller
     * null-checks before going on.
     */
    private Player player(CommandSender s) {
        if (s instanceof Player p) return p;
        say(s, "players-only");
        return null;
    }

    /**
     * Sends the "no-permission" reply itself, so callers only need to return on false.
     */
    private boolean allowed(CommandSender s, String node) {
        if (s.hasPermission(node)) return true;
        say(s, "no-permission");
        return false;
    }

    private void mark(CommandSender s) {
        Player p = player(s);
        // Short-circuit order matters: allowed() runs only for a real player, so a console gets a
        // single "players-only" reply.
        if (p == null || !allowed(p, Placer.MARK)) return;
        plugin.placer().mark(p);
        say(p, "marked");
    }

    private void place(CommandSender s, String[] a) {
        Player p = player(s);
        if (p == null || !allowed(p, Placer.PLACE)) return;
        // A size of 0 is passed when no size is given. Giving a size needs the PLACE_SIZE node on
        // top of PLACE, and that node is checked before the text is parsed.
        double size = 0;
        if (a.length > 1) {
            if (!allowed(p, Placer.PLACE_SIZE)) return;
            try {
                size = Double.parseDouble(a[1]);
            } catch (NumberFormatException e) {
                say(p, "bad-size");
                return;
            }
        }
        // Each result has a message of its own: PLACED is "placed", NO_DESTINATION "no-destination".
        Placer.Result result = plugin.placer().place(p, size);
        // Because the message key comes from the enum name, any new Result constant needs a
        // matching key in the messages.
        say(p, result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
    }

    /** The pair the player looks at, if they may act on it with the own or the others node. */
    private Optional<Pair> looked(Player p, String own, String others) {
        // The tests show this search prefers a pair in front of the player over a nearer one
        // behind.
        Optional<Pair> pair = plugin.placer().nearest(p, REACH);
        if (pair.isEmpty()) {
            say(p, "no-portal");
            return Optional.empty();
        }
        boolean mine = pair.get().owner().equals(p.getUniqueId());
        // When the player lacks the node, allowed() has already sent "no-permission", so callers
        // just stop on an empty result.
        return allowed(p, mine ? own : others) ? pair : Optional.empty();
    }

    private void toggle(CommandSender s) {
        Player p = player(s);
        if (p == null) return;
        Optional<Pair> pair = looked(p, PortalClicks.TOGGLE, PortalClicks.TOGGLE_OTHERS);
        if (pair.isEmpty()) return;
        // The state is read before the toggle so the reply can come from the change. If the pair
        // was open and is now shut, the reply is "shut"; if it was shut and is now open, "opened";
        // if nothing changed, "cancelled".
        boolean shut = pair.get().isShut();
        plugin.portals().toggle(pair.get(), p);
        // A listener that cancelled the toggle leaves the pair as it was.
        say(p, pair.get().isShut() == shut ? "cancelled" : (shut ? "opened" : "shut"));
    }

    private void remove(CommandSender s) {
        Player p = player(s);
        if (p == null) return;
        Optional<Pair> pair = looked(p, PortalClicks.REMOVE, PortalClicks.REMOVE_OTHERS);
        if (pair.isEmpty()) return;
        plugin.portals().takeAway(pair.get(), p);
        // A pair that is still valid after takeAway means a PortalRemoveEvent listener stopped the
        // removal.
        say(p, pair.get().isValid() ? "cancelled" : "removed");
    }

    /** Your own pairs; with "all", everyone's. */
    private void removeAll(CommandSender s, String[] a) {
        // Only the "all" form works from the console. It needs REMOVE_OTHERS, and closeAll
        // receives null as the acting player when the sender is not a player.
        if (a.length > 1 && a[1].equalsIgnoreCase("all")) {
            if (!allowed(s, PortalClicks.REMOVE_OTHERS)) return;
            plugin.portals().closeAll(s instanceof Player p ? p : null);
            say(s, "removed-all");
            return;
        }
        Player p = player(s);
        if (p == null || !allowed(p, PortalClicks.REMOVE)) return;
        for (Pair pair : plugin.portals().ownedBy(p.getUniqueId())) plugin.portals().takeAway(pair, p);
        say(p, "removed-all");
    }

    private void reload(CommandSender s) {
        if (!allowed(s, RELOAD)) return;
        // Re-reads config.yml, so a changed ring object or default size applies to the next
        // /portals place.
        plugin.reloadSettings();
        say(s, "reloaded");
    }

    private void debug(CommandSender s) {
        if (!allowed(s, DEBUG)) return;
        List<String> lines = plugin.windows().describe();
        // Prints a summary line first, then one line per window as given by windows().describe().
        Text.send(s, plugin.portals().pairs().size() + " pair(s), " + lines.size() + " window(s)");
        for (String line : lines) Text.send(s, line);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // Each subcommand is offered under the node its handler checks first; removeall shares
        // REMOVE with remove.
        if (args.length == 1) {
            for (String[] sub : new String[][] {
                    {"mark", Placer.MARK}, {"place", Placer.PLACE}, {"toggle", PortalClicks.TOGGLE},
                    {"remove", PortalClicks.REMOVE}, {"removeall", PortalClicks.REMOVE}, {"reload", RELOAD},
                    {"debug", DEBUG}}) {
                if (sender.hasPermission(sub[1])) options.add(sub[0]);
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("place") && sender.hasPermission(Placer.PLACE_SIZE)) {
            // Suggests the configured default size as the second argument of place.
            options.add(Double.toString(plugin.settings().size()));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("removeall")
                && sender.hasPermission(PortalClicks.REMOVE_OTHERS)) {
            options.add("all");
        }
        // Filters on the lowercased last argument. For example, "re" leaves remove, removeall and
        // reload for an op, and only remove and removeall for a player without portals.reload.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(o -> !o.startsWith(last));
        return options;
    }
}
