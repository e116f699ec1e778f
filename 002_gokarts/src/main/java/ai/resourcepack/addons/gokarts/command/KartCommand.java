/*
 * Parses and runs every /kart subcommand, and offers tab completion for it. onCommand lowercases
 * the first word, strips it off, and switches to a handler. Each handler gates itself through
 * player() and allowed(), which send the refusal and signal it with null or false, so a handler
 * just returns. Track edits go through done(), which saves the whole store after each change.
 * Generate and undo report progress and completion through callbacks, and the busy set holds a
 * track id from just before that work starts until its completion callback runs; this blocks
 * overlapping runs on that id and any reload.
 */
package ai.resourcepack.addons.gokarts.command;

import ai.resourcepack.addons.gokarts.GoKartsPlugin;
import ai.resourcepack.addons.gokarts.race.KartColour;
import ai.resourcepack.addons.gokarts.race.Race;
import ai.resourcepack.addons.gokarts.text.Text;
import ai.resourcepack.addons.gokarts.track.BlockUndo;
import ai.resourcepack.addons.gokarts.track.Prefab;
import ai.resourcepack.addons.gokarts.track.PrefabBuilder;
import ai.resourcepack.addons.gokarts.track.Track;
import ai.resourcepack.addons.gokarts.track.TrackBuilder;
import ai.resourcepack.addons.gokarts.track.TrackStore;
import ai.resourcepack.addons.gokarts.track.TrackUndo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** The /kart command and its tab completion. */
public final class KartCommand implements TabExecutor {

    /**
     * Every lookup goes through this: the track store, the race manager, messages, saved colours,
     * kart items and the undo store.
     */
    private final GoKartsPlugin plugin;
    /** Track ids being built or undone right now. */
    private final Set<String> busy = new HashSet<>();

    /**
     * Whether {@code id} is being built or undone right now, warning the sender when it is.
     */
    private boolean busy(CommandSender s, String id) {
        // Only generate and block-restoring undo add ids, and only their completion callbacks
        // remove them, so an id stays here for the whole run.
        if (!busy.contains(id)) return false;
        Text.send(s, Text.error(id + " is still being built or undone. Wait for it to finish."));
        return true;
    }

    public KartCommand(GoKartsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments at all means help. Lowercasing with Locale.ROOT makes "JOIN" match whatever
        // the server's default locale is.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Math.min keeps copyOfRange valid on an empty array: no args gives from 0 to 0, an empty
        // rest. For ["start", "main"] rest is ["main"].
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        switch (sub) {
            case "join"               -> join(sender, rest);
            case "leave"              -> leave(sender);
            case "colour", "color"    -> colour(sender, rest);
            case "results"            -> results(sender);
            case "start"              -> start(sender, rest);
            case "stop"               -> stop(sender, rest);
            case "item"               -> item(sender, rest);
            case "give"               -> give(sender, rest);
            case "reload"             -> reload(sender);
            case "as"                 -> as(sender, rest);
            case "track", "tracks"    -> track(sender, rest);
            // Any unknown first word, including a typo, falls through to the help list rather than
            // an error.
            default                   -> help(sender);
        }
        // Always true, so Bukkit never prints the command's usage line; every handler reports its
        // own errors.
        return true;
    }

    /**
     * Returns null after telling a console or command block that only players may do this. Callers
     * must return at once on null.
     */
    private Player player(CommandSender s) {
        if (s instanceof Player p) return p;
        Text.send(s, plugin.messages().component("player-only"));
        return null;
    }

    /**
     * Sends the no-permission message itself, so callers just return on false.
     */
    private boolean allowed(CommandSender s, String node) {
        if (s.hasPermission(node)) return true;
        Text.send(s, plugin.messages().component("no-permission"));
        return false;
    }

    private void join(CommandSender s, String[] a) {
        Player p = player(s);
        if (p == null || !allowed(p, "gokarts.join")) return;
        // A named track must exist. With no name the race manager's default is passed on as it is,
        // without a null check here.
        Track t = a.length > 0 ? plugin.tracks().get(a[0]) : plugin.races().defaultTrack();
        if (a.length > 0 && t == null) {
            Text.send(p, Text.error("No track called " + Text.MM.escapeTags(a[0]) + "."));
            return;
        }
        plugin.races().join(p, t);
    }

    private void leave(CommandSender s) {
        Player p = player(s);
        if (p == null) return;
        // Checked first, so the "left" message is only sent to someone who was actually in a race.
        if (plugin.races().of(p) == null) {
            Text.send(p, plugin.messages().component("not-in"));
            return;
        }
        plugin.races().leave(p);
        Text.send(p, plugin.messages().component("left"));
    }

    private void colour(CommandSender s, String[] a) {
        Player p = player(s);
        if (p == null || !allowed(p, "gokarts.colour")) return;
        // Built before parsing so that the unknown-colour message can list every valid id.
        String list = Arrays.stream(KartColour.values()).map(KartColour::id).collect(Collectors.joining(", "));
        // With no argument c stays null and the same error is sent, with "?" standing in the
        // colour slot.
        KartColour c = a.length > 0 ? KartColour.parse(a[0]) : null;
        if (c == null) {
            Text.send(p, plugin.messages().component("colour-unknown", "colour", a.length > 0 ? a[0] : "?", "list", list));
            return;
        }
        // The choice is stored by UUID whether or not the player is in a race.
        plugin.colours().put(p.getUniqueId(), c);
        // Tell a race you are already in about the new colour.
        Race r = plugin.races().of(p);
        if (r != null) r.wantColour(p, c);
        // The template is filled by plain string replacement of {prefix}, {hex} and {colour}, and
        // only then parsed as markup, so the colour's hex can sit inside a tag.
        Text.send(p, Text.mm(plugin.messages().raw("colour-set")
                .replace("{prefix}", plugin.messages().raw("prefix"))
                .replace("{hex}", c.hex()).replace("{colour}", c.id())));
    }

    private void results(CommandSender s) {
        Player p = player(s);
        if (p == null || !allowed(p, "gokarts.results")) return;
        // Your own race's, if it has results; otherwise the most recent one to finish.
        Race r = plugin.races().of(p);
        // Falls back when the player is in no race or their race has no results yet. The check
        // repeats below because lastFinished may be null or empty too.
        if (r == null || r.lastResults().isEmpty()) r = plugin.races().lastFinished();
        if (r == null || r.lastResults().isEmpty()) {
            Text.send(p, Text.error("There are no results yet."));
            return;
        }
        plugin.results().open(p, r);
    }

    private void start(CommandSender s, String[] a) {
        if (!allowed(s, "gokarts.start")) return;
        // --withBots[=N]: add computer drivers. Bare (-1) means a full grid.
        int bots = 0;
        // Flags may come anywhere among the arguments and are taken out. Everything else is kept,
        // in order, as the track name and the rest.
        List<String> kept = new ArrayList<>();
        for (String arg : a) {
            String low = arg.toLowerCase(Locale.ROOT);
            // The bare flag sets -1. Any nonzero value, -1 included, later means bots were asked
            // for.
            if (low.equals("--withbots") || low.equals("--bots")) bots = -1;
            else if (low.startsWith("--withbots=") || low.startsWith("--bots=")) {
                try {
                    // Negative counts clamp to 0. For example "--bots=-3" gives 0, which then
                    // counts as no bots and skips the bots permission. "--withBots=5 main" gives
                    // bots 5 and kept ["main"].
                    bots = Math.max(0, Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                } catch (NumberFormatException e) {
                    Text.send(s, Text.error("--withBots takes a number of bots: --withBots=5."));
                    return;
                }
            } else kept.add(arg);
        }
        // The bots permission is only asked for when bots were actually requested.
        if (bots != 0 && !allowed(s, "gokarts.start.bots")) return;
        if (bots != 0 && !plugin.botsSupported()) {
            Text.send(s, Text.error("Bots need RP Engine 0.2.51 or newer. Update it from updates.example/rp-engine."));
            return;
        }
        // From here on a holds only non-flag arguments, so a[0] is the track name if there is one.
        a = kept.toArray(new String[0]);

        // The default race is the sender's own. Consoles start with none.
        Race r = s instanceof Player p ? plugin.races().of(p) : null;
        if (a.length > 0) {
            Track t = plugin.tracks().get(a[0]);
            if (t == null) {
                Text.send(s, Text.error("No track called " + Text.MM.escapeTags(a[0]) + "."));
                return;
            }
            // A named track overrides the sender's own race: it starts that track's race, if there
            // is one.
            r = plugin.races().existing(t.id());
            // Starting a track with no race yet, while in no race, joins you to it first.
            if (r == null && s instanceof Player p && plugin.races().of(p) == null) {
                // A refused join ends the command here without a message of its own.
                if (!plugin.races().join(p, t)) return;
                r = plugin.races().of(p);
            }
        } else if (r == null && s instanceof Player p) {
            // No race of your own and no track named: start the default, and bring yourself along.
            if (!plugin.races().join(p, plugin.races().defaultTrack())) return;
            r = plugin.races().of(p);
        }
        // Reached by a console with no track named, or a named track that has no race while the
        // player is already racing elsewhere.
        if (r == null) {
            Text.send(s, Text.error("Nobody is waiting to race. /kart start <track> from in its lobby."));
            return;
        }
        // start returns false when the race's phase does not allow it. The phase name is shown in
        // lowercase.
        if (!r.start(bots)) {
            Text.send(s, Text.error("That race can't start now (" + r.phase().name().toLowerCase(Locale.ROOT) + ")."));
        }
    }

    private void stop(CommandSender s, String[] a) {
        if (!allowed(s, "gokarts.stop")) return;
        Race r = null;
        if (a.length > 0) {
            // An unknown track name and a track with no race both end up as "No race to stop".
            Track t = plugin.tracks().get(a[0]);
            r = t == null ? null : plugin.races().existing(t.id());
        } else if (s instanceof Player p) {
            r = plugin.races().of(p);
        }
        if (r == null) {
            Text.send(s, Text.error("No race to stop."));
            return;
        }
        plugin.races().stop(r);
        Text.send(s, Text.msg("Stopped."));
    }

    /**
     * Hand a racer an item: {@code /kart item <item> [player]}.
     */
    private void item(CommandSender s, String[] a) {
        if (!allowed(s, "gokarts.item")) return;
        if (a.length < 1) {
            Text.send(s, Text.error("/kart item <" + String.join("|", Race.itemKeys()) + "> [player]"));
            return;
        }
        // With no name given, the target is the sender. A console then gets the player-only
        // message, and the null check below returns without a second one.
        Player to = a.length > 1 ? Bukkit.getPlayerExact(a[1]) : player(s);
        if (to == null) {
            if (a.length > 1) Text.send(s, Text.error("Nobody called " + Text.MM.escapeTags(a[1]) + " is online."));
            return;
        }
        Race race = plugin.races().of(to);
        // The item key is lowercased before lookup, so "BANANA" and "banana" behave the same.
        if (race != null && race.giveItem(to, a[0].toLowerCase(Locale.ROOT))) {
            Text.send(s, Text.msg("Gave " + to.getName() + " " + a[0].toLowerCase(Locale.ROOT) + "."));
            return;
        }
        // A known item key picks the not-racing message, and an unknown one the no-such-item
        // message.
        Text.send(s, Text.error(Race.itemKeys().contains(a[0].toLowerCase(Locale.ROOT))
                ? to.getName() + " is not racing right now."
                : "No item called " + Text.MM.escapeTags(a[0]) + "."));
    }

    /** /kart give [colour] [player]: a kart item. */
    private void give(CommandSender s, String[] a) {
        if (!allowed(s, "gokarts.give")) return;
        // No argument means a red kart. A bad name parses to null.
        KartColour c = a.length > 0 ? KartColour.parse(a[0]) : KartColour.RED;
        if (c == null) {
            // The same list a bad colour gets from /kart colour.
            String list = Arrays.stream(KartColour.values()).map(KartColour::id).collect(Collectors.joining(", "));
            // a[0] exists here, because c is only null when an argument was given.
            Text.send(s, plugin.messages().component("colour-unknown", "colour", a[0], "list", list));
            return;
        }
        Player to;
        if (a.length > 1) {
            // Giving to someone else needs a second node, checked only when a player name is
            // given.
            if (!allowed(s, "gokarts.give.others")) return;
            to = Bukkit.getPlayerExact(a[1]);
            if (to == null) {
                Text.send(s, plugin.messages().component("unknown-player", "player", a[1]));
                return;
            }
        } else {
            to = player(s);
            if (to == null) return;
        }
        // A full inventory drops the kart at their feet.
        ItemStack kart = plugin.content().item(c.item());
        // addItem returns whatever did not fit, keyed by slot index. Each leftover stack is
        // dropped at the player's location.
        to.getInventory().addItem(kart)
                .values().forEach(left -> to.getWorld().dropItem(to.getLocation(), left));
        Text.send(to, Text.mm(plugin.messages().raw("given")
                .replace("{prefix}", plugin.messages().raw("prefix"))
                .replace("{hex}", c.hex()).replace("{colour}", c.id())));
        // A reference comparison: a player giving to themselves gets only the first message.
        if (to != s) Text.send(s, Text.mm(plugin.messages().raw("given-other")
                .replace("{prefix}", plugin.messages().raw("prefix"))
                .replace("{player}", Text.MM.escapeTags(to.getName()))
                .replace("{hex}", c.hex()).replace("{colour}", c.id())));
    }

    private void reload(CommandSender s) {
        if (!allowed(s, "gokarts.reload")) return;
        // Refuse while a build or an undo is still running.
        if (!busy.isEmpty()) {
            Text.send(s, Text.error("A track is still being built or undone (" + String.join(", ", busy)
                    + "). Reload once it is done."));
            return;
        }
        // reloadSettings reports whether tracks were reloaded as well. That picks the message key
        // filled into the reloaded message.
        boolean tracks = plugin.reloadSettings();
        Text.send(s, plugin.messages().component("reloaded", "tracks",
                plugin.messages().raw(tracks ? "reloaded-tracks" : "reloaded-not-tracks")));
    }

    /**
     * Run a subcommand as someone else. Lands back in onCommand, so every check still
     * applies, to the target.
     */
    private void as(CommandSender s, String[] a) {
        if (!allowed(s, "gokarts.as")) return;
        if (a.length < 2) {
            Text.send(s, Text.error("/kart as <player> <subcommand...>"));
            return;
        }
        // Exact name match among online players only.
        Player target = Bukkit.getPlayerExact(a[0]);
        if (target == null) {
            Text.send(s, plugin.messages().component("unknown-player", "player", a[0]));
            return;
        }
        // "as" nested inside "as" is dropped silently, so it can never chain.
        if (a[1].equalsIgnoreCase("as")) return; // only one level deep
        // The target becomes the sender, so every permission and player check runs against the
        // target, and its replies go to the target. No Command object is passed, and the label is
        // fixed.
        onCommand(target, null, "kart", Arrays.copyOfRange(a, 1, a.length));
    }

    private void track(CommandSender s, String[] a) {
        // A bare "/kart track" lists the tracks.
        String sub = a.length == 0 ? "list" : a[0].toLowerCase(Locale.ROOT);
        // Only generate, undo and delete have nodes of their own. Every other word, unknown ones
        // included, needs gokarts.track and then falls to help at the end.
        String node = switch (sub) {
            case "generate" -> "gokarts.track.generate";
            case "undo" -> "gokarts.track.undo";
            case "delete" -> "gokarts.track.delete";
            default -> "gokarts.track";
        };
        if (!allowed(s, node)) return;

        if (sub.equals("list")) { listTracks(s); return; }
        if (a.length < 2) {
            Text.send(s, Text.error("/kart track " + sub + " <id> ..."));
            return;
        }
        // Normalised before validating, so the check applies to the form that is stored.
        String id = TrackStore.normalise(a[1]);
        if (!TrackStore.validId(id)) {
            Text.send(s, Text.error("A track id is lowercase letters, digits, - and _."));
            return;
        }

        // Generate does not need the track to exist yet: it makes it.
        if (sub.equals("generate")) { generate(s, id, Arrays.copyOfRange(a, 2, a.length)); return; }
        // Undo needs no track of its own: it puts back what the recorded build replaced.
        if (sub.equals("undo")) { undo(s, id, Arrays.copyOfRange(a, 2, a.length)); return; }

        // create is handled before the existence lookup below, which would otherwise reject it.
        if (sub.equals("create")) {
            if (plugin.tracks().get(id) != null) {
                Text.send(s, Text.error("There is already a track called " + id + "."));
                return;
            }
            Track t = plugin.tracks().create(id);
            // If you are standing somewhere, you are probably building this track there.
            if (s instanceof Player p) t.world(p.getWorld());
            plugin.tracks().save();
            Text.send(s, Text.msg("Created " + id + ". Now: setlobby, addgrid (each slot), "
                    + "addcheckpoint (the line first, then round the lap), addbox, enable."));
            return;
        }

        Track t = plugin.tracks().get(id);
        if (t == null) {
            Text.send(s, Text.error("No track called " + id + "."));
            return;
        }
        // Null for non-players. Subcommands that need a position call player(s) only to send the
        // player-only message.
        Location here = s instanceof Player p ? p.getLocation() : null;

        switch (sub) {
            case "setlobby" -> {
                if (here == null) { player(s); return; }
                t.lobby(here);
                done(s, "Lobby set.");
            }
            case "addgrid" -> {
                if (here == null) { player(s); return; }
                // Placing a slot in another world moves the whole track to that world.
                if (!here.getWorld().getName().equals(t.worldName())) t.world(here.getWorld());
                t.grid().add(here.clone());
                done(s, "Grid slot " + t.grid().size() + " added, facing the way you face.");
            }
            case "cleargrid" -> { t.grid().clear(); done(s, "Grid cleared."); }
            case "addcheckpoint" -> {
                if (here == null) { player(s); return; }
                // Six blocks when no radius is given. Unparseable text becomes NaN and is
                // rejected, so "0.5", "100" and "wide" all fail and "12" passes.
                double radius = a.length > 2 ? parse(a[2], Double.NaN) : 6;
                if (Double.isNaN(radius) || radius < 1 || radius > 64) {
                    Text.send(s, Text.error("A checkpoint's radius is a number of blocks from 1 to 64; "
                            + Text.MM.escapeTags(a[2]) + " is not."));
                    return;
                }
                t.checkpoints().add(new Track.Checkpoint(here.getX(), here.getY(), here.getZ(), radius));
                // Zero-based, so the first gate added is number 0, the start/finish line.
                int n = t.checkpoints().size() - 1;
                done(s, "Checkpoint " + n + (n == 0 ? " (the start/finish line)" : "")
                        + " added, radius " + radius + ".");
            }
            case "clearcheckpoints" -> { t.checkpoints().clear(); done(s, "Checkpoints cleared."); }
            case "addbox" -> {
                if (here == null) { player(s); return; }
                // Stored 0.9 blocks above the player's feet, not at them.
                t.boxes().add(new Vector(here.getX(), here.getY() + 0.9, here.getZ()));
                done(s, "Item box " + t.boxes().size() + " added.");
            }
            case "clearboxes" -> { t.boxes().clear(); done(s, "Item boxes cleared."); }
            case "laps" -> {
                // Blank or 0 means config.yml decides.
                double asked = a.length > 2 ? parse(a[2], Double.NaN) : 0;
                // Rejects NaN, negatives, anything over 50, and any fraction strictly between 0
                // and 1.
                if (Double.isNaN(asked) || asked < 0 || asked > 50 || (asked > 0 && asked < 1)) {
                    Text.send(s, Text.error("Laps is a whole number from 1 to 50, or 0 for config.yml's; "
                            + Text.MM.escapeTags(a[2]) + " is not."));
                    return;
                }
                // The cast drops any fraction that passed the check: 3.7 becomes 3.
                int laps = (int) asked;
                t.laps(laps);
                done(s, laps <= 0 ? "Laps back to config.yml's." : "Laps: " + laps + ".");
            }
            case "enable" -> {
                // A track cannot open until missing() is empty. Its entries are shown joined.
                List<String> missing = t.missing();
                if (!missing.isEmpty()) {
                    Text.send(s, Text.error(t.id() + " still needs " + String.join(", ", missing) + "."));
                    return;
                }
                t.enabled(true);
                done(s, t.id() + " is open.");
            }
            case "disable" -> {
                t.enabled(false);
                // Closing a track also ends any race on it.
                plugin.races().shut(t);
                done(s, t.id() + " is closed.");
            }
            case "tp" -> {
                Player p = player(s);
                if (p == null) return;
                // The lobby is preferred. Otherwise the first grid slot is used, and with neither
                // there is nowhere to go.
                Location to = t.lobby() != null ? t.lobby()
                        : (t.grid().isEmpty() ? null : t.grid().get(0));
                if (to == null || t.world() == null) {
                    Text.send(s, Text.error(t.id() + " has nowhere to go to yet."));
                    return;
                }
                // The target is given the track's world before teleporting.
                to.setWorld(t.world());
                p.teleport(to);
            }
            case "name" -> {
                if (a.length < 3) {
                    Text.send(s, Text.error("/kart track name <id> <name...>"));
                    return;
                }
                // Every word after the id is joined with single spaces, so names may contain
                // spaces.
                t.name(String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
                done(s, "Named " + t.name() + ".");
            }
            case "delete" -> {
                // The literal word confirm must follow the id. Otherwise the command only explains
                // what it would do.
                if (a.length < 3 || !a[2].equalsIgnoreCase("confirm")) {
                    Text.send(s, Text.error("/kart track delete " + id
                            + " confirm - this ends its race and forgets the track (the blocks stay)."));
                    return;
                }
                // The race is shut before the track is forgotten, then the store is saved.
                plugin.races().shut(t);
                plugin.tracks().delete(id);
                plugin.tracks().save();
                Text.send(s, Text.msg("Deleted " + id + "."));
            }
            default -> help(s);
        }
    }

    /**
     * Saves the whole store after every edit, so each track subcommand is persisted as soon as it
     * succeeds.
     */
    private void done(CommandSender s, String text) {
        plugin.tracks().save();
        // Tracks take free-text names; the text is escaped so it stays literal.
        Text.send(s, Text.msg(Text.MM.escapeTags(text)));
    }

    private void listTracks(CommandSender s) {
        // The hint is a fixed string with markup, so it is not escaped.
        if (plugin.tracks().all().isEmpty()) {
            Text.send(s, Text.msg("No tracks yet. <#FFD23F>/kart track generate main</#FFD23F> builds one "
                    + "in a world of its own."));
            return;
        }
        for (Track t : plugin.tracks().all()) {
            List<String> missing = t.missing();
            // Missing parts outrank the enabled flag: an incomplete track shows what it needs even
            // if enabled is set.
            String state = !missing.isEmpty() ? "<#FF5C5C>needs " + Text.MM.escapeTags(String.join(", ", missing)) + "</#FF5C5C>"
                    : t.enabled() ? "<#5BE37D>open</#5BE37D>" : "<#9AA0A6>closed</#9AA0A6>";
            Text.send(s, Text.msg("<#FFD23F>" + t.id() + "</#FFD23F> <#9AA0A6>" + Text.MM.escapeTags(t.name())
                    + " - " + t.grid().size() + " grid, " + t.checkpoints().size() + " gates, "
                    + t.boxes().size() + " boxes -</#9AA0A6> " + state));
        }
    }

    /**
     * Build a prefab circuit and put the track in it.
     *
     * <p>With no place named it makes a new world for the track. {@code here} builds where the
     * player stands, once confirmed; {@code at} builds at the given world and coordinates.
     */
    private void generate(CommandSender s, String id, String[] a) {
        // A second generate or undo on the same id is refused until the first one finishes.
        if (busy(s, id)) return;
        Location where = null;     // null means "make my own world", filled in once there is a Prefab
        boolean ownWorld = false;
        int rest;

        // "at" needs six words: at, world, x, y, z and yaw. Numbers that do not parse fall back to
        // 0, or 64 for y, and pitch is always 0. For example "at w 10 abc 20 90" builds at y 64.
        if (a.length >= 6 && a[0].equalsIgnoreCase("at")) {
            World w = TrackBuilder.world(a[1]);
            if (w == null) {
                Text.send(s, Text.error("No world called " + Text.MM.escapeTags(a[1]) + " is loaded."));
                return;
            }
            where = new Location(w, parse(a[2], 0), parse(a[3], 64), parse(a[4], 0), (float) parse(a[5], 0), 0);
            rest = 6;
        } else if (a.length >= 1 && a[0].equalsIgnoreCase("here")) {
            Player p = player(s);
            if (p == null) return;
            // Building here replaces blocks, so it has to be confirmed.
            if (a.length < 2 || !a[1].equalsIgnoreCase("confirm")) {
                Text.send(s, Text.msg("This builds the circuit where you stand, its start straight "
                        + "running the way you face, and replaces every block in a box up to about 200 "
                        + "by 230 blocks round it, from fifteen below your feet to fourteen above "
                        + "(<#FFD23F>/kart track undo " + id + "</#FFD23F> puts them back, though not "
                        + "what chests and signs held). Run <#FFD23F>/kart track generate " + id
                        + " here confirm [prefab] [name]</#FFD23F> to build it. Without <#FFD23F>here</#FFD23F> "
                        + "it gets a world of its own."));
                return;
            }
            where = p.getLocation();
            rest = 2;
        } else {
            // A leading "confirm" is skipped, so "generate main confirm desert" and "generate main
            // desert" mean the same.
            rest = a.length >= 1 && a[0].equalsIgnoreCase("confirm") ? 1 : 0;
            ownWorld = true;
        }

        String prefabId = "meadow";
        // An optional prefab id comes next, matched case-insensitively. Without one the meadow
        // prefab is used, and a word that is not a prefab id starts the name.
        if (a.length > rest && Prefab.IDS.contains(a[rest].toLowerCase(Locale.ROOT))) {
            prefabId = a[rest++].toLowerCase(Locale.ROOT);
        }
        // Null when no words remain, which keeps the prefab's own name.
        String name = joined(a, rest);

        final Prefab prefab;
        try {
            prefab = Prefab.load(prefabId);
        } catch (IOException e) {
            Text.send(s, Text.error("Could not read the prefab " + prefabId + ": "
                    + Text.MM.escapeTags(String.valueOf(e.getMessage()))));
            return;
        }

        if (ownWorld) {
            // Picked before the world is made, so an existing folder is never reused.
            String worldName = freeWorldName(id);
            Text.send(s, Text.msg("Making a new " + prefab.theme.title.toLowerCase(Locale.ROOT)
                    + " world for it, <#FFD23F>" + worldName + "</#FFD23F>..."));
            World w = TrackBuilder.ownWorld(worldName, prefab.theme);
            if (w == null) {
                Text.send(s, Text.error("The server would not make the world " + worldName + "."));
                return;
            }
            where = TrackBuilder.ownWorldOrigin(w);
        }

        // A rebuild replaces the old track: stop its race, and snapshot how it stood so undo
        // can put it back.
        Track existing = plugin.tracks().get(id);
        // Shut before snapshotting and rebuilding, so no race runs on a track being replaced.
        if (existing != null) plugin.races().shut(existing);
        // Taken before the name, enabled and ownWorld changes below, so undo restores the earlier
        // values.
        YamlConfiguration before = TrackUndo.snapshot(existing);

        Track t = existing != null ? existing : plugin.tracks().create(id);
        t.name(name != null ? name : prefab.name);
        // Held closed while the build runs.
        t.enabled(false);
        t.ownWorld(ownWorld);

        // Only a build into an existing world records the blocks it replaces.
        BlockUndo undo = ownWorld ? null : new BlockUndo(where.getWorld().getName());
        // Final copies, so the completion lambda can capture them.
        final boolean own = ownWorld;
        final Location at = where;
        Text.send(s, Text.msg("Building <#FFD23F>" + Text.MM.escapeTags(prefab.name) + "</#FFD23F> as "
                + id + "..."));
        // Added before the build starts. Only the completion callback removes it.
        busy.add(id);
        PrefabBuilder.build(plugin, t, prefab, at, own, undo,
                pct -> Text.send(s, Text.msg("<#9AA0A6>" + pct + "%</#9AA0A6>")),
                () -> {
                    // Cleared first, so a new generate or undo can run once this one is done.
                    busy.remove(id);
                    plugin.tracks().save();
                    // Stores the undo entry: whether the world was made for the track, its name,
                    // the earlier track snapshot and the replaced blocks.
                    plugin.undo().remember(id, own, at.getWorld().getName(), before, undo);
                    Text.send(s, Text.msg("<#5BE37D>" + id + " is built and open.</#5BE37D> "
                            + "<#FFD23F>/kart join " + id + "</#FFD23F>, then <#FFD23F>/kart start</#FFD23F>. "
                            + "<#9AA0A6>Changed your mind? /kart track undo " + id + "</#9AA0A6>"));
                    // Bring the builder to the new world's lobby, unless they are racing.
                    if (own && s instanceof Player p && p.isOnline() && plugin.races().of(p) == null) {
                        p.teleport(t.lobby());
                    }
                });
    }

    /**
     * The track's world name, suffixed with _2, _3 and so on until no world folder has it.
     */
    private static String freeWorldName(String id) {
        // Each taken name bumps the suffix: if base and base_2 both have folders, the loop returns
        // base_3.
        String base = TrackBuilder.worldName(id);
        String name = base;
        int n = 2;
        while (TrackBuilder.worldFolder(name) != null) name = base + "_" + n++;
        return name;
    }

    private static String joined(String[] a, int from) {
        // Returns null, not an empty string, when nothing is left from index from onward.
        return a.length > from ? String.join(" ", Arrays.copyOfRange(a, from, a.length)) : null;
    }

    /**
     * Take the last generate back.
     */
    private void undo(CommandSender s, String id, String[] a) {
        // Refused while this id's build or undo is still running.
        if (busy(s, id)) return;
        TrackUndo.Entry e = plugin.undo().get(id);
        if (e == null) {
            Text.send(s, Text.error("Nothing to undo for " + id
                    + ": only the last /kart track generate can be taken back."));
            return;
        }
        // No earlier snapshot means the generate created the track, so undoing forgets it.
        String after = e.previous() == null ? id + " is forgotten" : id + " goes back to what it was before";
        // Without confirm, this only describes what would happen and changes nothing.
        if (a.length < 1 || !a[0].equalsIgnoreCase("confirm")) {
            // Without confirm, say what the undo would do.
            String what = e.ownWorld()
                    ? "deletes the world <#FFD23F>" + Text.MM.escapeTags(e.world()) + "</#FFD23F> and everything in it"
                    : "puts back the " + e.blocks() + " blocks it replaced in <#FFD23F>"
                            + Text.MM.escapeTags(e.world()) + "</#FFD23F>";
            Text.send(s, Text.msg("Undoing " + id + " " + what + ", and " + after
                    + ". Run <#FFD23F>/kart track undo " + id + " confirm</#FFD23F> to do it."));
            return;
        }

        // Stop the track's race before anything changes.
        Track t = plugin.tracks().get(id);
        // The track may already be gone. If it exists, its race ends and it closes before any
        // blocks or world change.
        if (t != null) {
            plugin.races().shut(t);
            t.enabled(false);
        }

        // Shared completion step for both paths. It restores or deletes the record, saves, and
        // drops the undo entry so it cannot run twice.
        Runnable written = () -> {
            busy.remove(id);
            // The track record changes only once the world or the blocks are dealt with.
            if (e.previous() != null) plugin.tracks().put(e.previous());
            else plugin.tracks().delete(id);
            plugin.tracks().save();
            plugin.undo().forget(id);
            Text.send(s, Text.msg("<#5BE37D>Undone.</#5BE37D> " + Text.MM.escapeTags(after) + "."));
        };

        // The own-world path runs at once and never adds to busy. The record changes only if the
        // world was actually removed.
        if (e.ownWorld()) {
            if (deleteOwnWorld(s, e.world())) written.run();
            return;
        }
        final BlockUndo blocks;
        try {
            // Loaded before busy is set, so a read failure leaves nothing marked busy.
            blocks = plugin.undo().loadBlocks(id);
        } catch (IOException err) {
            // No blocks have been put back yet.
            Text.send(s, Text.error("Could not read the undo for " + id + ": "
                    + Text.MM.escapeTags(String.valueOf(err.getMessage()))));
            return;
        }
        Text.send(s, Text.msg("Putting back " + blocks.size() + " blocks..."));
        // Held until the restore callback runs written, which removes it.
        busy.add(id);
        // The count passed to the completion callback is not used.
        blocks.restore(plugin, pct -> Text.send(s, Text.msg("<#9AA0A6>" + pct + "%</#9AA0A6>")),
                n -> written.run());
    }

    /**
     * Unload a generated world and remove its folder. Refuses any world whose name does not
     * start with the plugin's prefix, and any folder whose name is not the world's. Returns
     * false (having said why) when the world was not ours or could not be unloaded.
     */
    private boolean deleteOwnWorld(CommandSender s, String name) {
        // Only names starting with the plugin's prefix are touched. A null name is refused too and
        // printed as "null".
        if (name == null || !name.startsWith("gokarts_")) {
            Text.send(s, Text.error(Text.MM.escapeTags(String.valueOf(name))
                    + " was not made by Go Karts; not deleting it."));
            return false;
        }
        // Looked up before unloading, and used only if its name matches the world exactly.
        File folder = TrackBuilder.worldFolder(name);

        World w = Bukkit.getWorld(name);
        if (w != null) {
            // Move players to the main world's spawn, then unload without saving.
            World home = Bukkit.getWorlds().get(0);
            for (Player p : w.getPlayers()) p.teleport(home.getSpawnLocation());
            // Unloaded without saving. A refusal stops here, and the folder is kept.
            if (!Bukkit.unloadWorld(w, false)) {
                Text.send(s, Text.error("The server would not unload " + name
                        + ". Is it the main world, or still in use?"));
                return false;
            }
        }
        // Also skipped when there is no folder at all, which still returns true.
        if (folder != null && folder.getName().equals(name)) {
            try {
                if (folder.exists()) {
                    try (Stream<Path> walk = Files.walk(folder.toPath())) {
                        // Reverse order puts children before their parents, so every directory is
                        // empty by the time it is deleted.
                        for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                            Files.delete(p);
                        }
                    }
                }
            } catch (IOException err) {
                // The world is unloaded anyway; report the folder and carry on.
                Text.send(s, Text.error("Unloaded " + name + " but could not delete its folder: "
                        + Text.MM.escapeTags(String.valueOf(err.getMessage()))));
            }
        }
        // True also when the world was not loaded; only the folder is then removed.
        return true;
    }

    private static double parse(String s, double fallback) {
        // Returns the fallback on unparseable text. Callers use NaN to reject bad input, or a
        // default to accept it anyway.
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return fallback; }
    }

    private void help(CommandSender s) {
        // join and leave are always listed. Every other line shows only to senders holding that
        // subcommand's node.
        List<String> lines = new ArrayList<>();
        lines.add("<#FFD23F>/kart join</#FFD23F> [track] <#9AA0A6>- into the lobby</#9AA0A6>");
        lines.add("<#FFD23F>/kart leave</#FFD23F> <#9AA0A6>- out, with your things back</#9AA0A6>");
        if (s.hasPermission("gokarts.colour")) lines.add("<#FFD23F>/kart colour</#FFD23F> <colour> <#9AA0A6>- the kart you'd like</#9AA0A6>");
        if (s.hasPermission("gokarts.results")) lines.add("<#FFD23F>/kart results</#FFD23F> <#9AA0A6>- the last race's results</#9AA0A6>");
        if (s.hasPermission("gokarts.start")) lines.add("<#FFD23F>/kart start</#FFD23F> [track] <#9AA0A6>- start now, alone is fine</#9AA0A6>");
        if (s.hasPermission("gokarts.start.bots")) lines.add("<#FFD23F>/kart start</#FFD23F> [track] --withBots[=N] <#9AA0A6>- with computer drivers, filling the grid or N of them</#9AA0A6>");
        if (s.hasPermission("gokarts.stop")) lines.add("<#FFD23F>/kart stop</#FFD23F> [track]");
        if (s.hasPermission("gokarts.give")) lines.add("<#FFD23F>/kart give</#FFD23F> [colour] [player] <#9AA0A6>- a kart to drive anywhere</#9AA0A6>");
        if (s.hasPermission("gokarts.item")) lines.add("<#FFD23F>/kart item</#FFD23F> <item> [player] <#9AA0A6>- hand a racer an item</#9AA0A6>");
        if (s.hasPermission("gokarts.track.generate")) lines.add("<#FFD23F>/kart track generate</#FFD23F> <id> [here confirm] [meadow|desert|frost|neon] [name] <#9AA0A6>- build a circuit, in a new world unless here</#9AA0A6>");
        if (s.hasPermission("gokarts.track.undo")) lines.add("<#FFD23F>/kart track undo</#FFD23F> <id> confirm <#9AA0A6>- take the last generate back</#9AA0A6>");
        if (s.hasPermission("gokarts.track")) lines.add("<#FFD23F>/kart track</#FFD23F> list|create|setlobby|addgrid|cleargrid|addcheckpoint|clearcheckpoints|addbox|clearboxes|laps|enable|disable|tp|name|delete");
        if (s.hasPermission("gokarts.reload")) lines.add("<#FFD23F>/kart reload</#FFD23F>");
        if (s.hasPermission("gokarts.as")) lines.add("<#FFD23F>/kart as</#FFD23F> <player> <subcommand...>");
        for (String line : lines) Text.send(s, Text.msg(line));
    }

    /**
     * The track subcommands offered in completion, in the order they are listed.
     */
    private static final List<String> TRACK_SUBS = List.of("list", "generate", "undo", "create", "setlobby",
            "addgrid", "cleargrid", "addcheckpoint", "clearcheckpoints", "addbox", "clearboxes",
            "laps", "enable", "disable", "tp", "name", "delete");

    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String alias, String[] args) {
        // Candidates are gathered for the argument being typed, then filtered by prefix at the
        // end.
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            out.addAll(List.of("join", "leave"));
            if (s.hasPermission("gokarts.colour")) out.add("colour");
            if (s.hasPermission("gokarts.results")) out.add("results");
            if (s.hasPermission("gokarts.start")) out.add("start");
            if (s.hasPermission("gokarts.stop")) out.add("stop");
            if (s.hasPermission("gokarts.give")) out.add("give");
            if (s.hasPermission("gokarts.item")) out.add("item");
            if (s.hasPermission("gokarts.reload")) out.add("reload");
            if (s.hasPermission("gokarts.as")) out.add("as");
            // track is offered with either the general track node or the generate node.
            if (s.hasPermission("gokarts.track") || s.hasPermission("gokarts.track.generate")) out.add("track");
        } else if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "join", "stop" -> plugin.tracks().all().forEach(t -> out.add(t.id()));
                case "start" -> {
                    plugin.tracks().all().forEach(t -> out.add(t.id()));
                    if (s.hasPermission("gokarts.start.bots")) out.add("--withBots");
                }
                case "colour", "color", "give" -> Arrays.stream(KartColour.values()).forEach(k -> out.add(k.id()));
                case "track" -> {
                    for (String sub : TRACK_SUBS) {
                        // The same node mapping as in track(), so only runnable subcommands are
                        // offered.
                        String node = sub.equals("generate") ? "gokarts.track.generate"
                                : sub.equals("undo") ? "gokarts.track.undo"
                                : sub.equals("delete") ? "gokarts.track.delete" : "gokarts.track";
                        if (s.hasPermission(node)) out.add(sub);
                    }
                }
                case "as" -> Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
                case "item" -> { if (s.hasPermission("gokarts.item")) out.addAll(Race.itemKeys()); }
                default -> { }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("track") && !args[1].equalsIgnoreCase("list")) {
            // The third word of any track subcommand except list is offered every track id.
            plugin.tracks().all().forEach(t -> out.add(t.id()));
        } else if (args.length == 3 && args[0].equalsIgnoreCase("item") && s.hasPermission("gokarts.item")) {
            Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
        } else if (args.length == 3 && args[0].equalsIgnoreCase("give") && s.hasPermission("gokarts.give.others")) {
            Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
        } else if (args.length == 4 && args[0].equalsIgnoreCase("track")
                && (args[1].equalsIgnoreCase("undo") || args[1].equalsIgnoreCase("delete"))) {
            // The fourth word after undo or delete is their confirm.
            out.add("confirm");
        } else if (args.length == 4 && args[0].equalsIgnoreCase("track") && args[1].equalsIgnoreCase("generate")) {
            // Where, then what: here is followed by a confirm.
            out.add("here");
            out.add("at");
            // The fourth word of generate is where or which prefab: here, at, or a prefab id.
            out.addAll(Prefab.IDS);
        } else if (args.length == 5 && args[0].equalsIgnoreCase("track") && args[1].equalsIgnoreCase("generate")
                && args[3].equalsIgnoreCase("here")) {
            // After "here" comes confirm, then a prefab id at the sixth word.
            out.add("confirm");
        } else if (args.length == 6 && args[0].equalsIgnoreCase("track") && args[1].equalsIgnoreCase("generate")
                && args[3].equalsIgnoreCase("here")) {
            out.addAll(Prefab.IDS);
        }
        // The last word typed, lowercased. Every candidate that does not start with it is dropped,
        // ignoring case.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(o -> !o.toLowerCase(Locale.ROOT).startsWith(last));
        return out;
    }
}
