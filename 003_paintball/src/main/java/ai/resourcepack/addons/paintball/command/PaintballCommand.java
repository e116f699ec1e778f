/*
 * Dispatches /pb by its lowercased first word, treating no words as join, and checks a Perms node
 * per subcommand before acting. Player cases find the player behind the sender, then hand off to
 * the game manager, the player's Game or the scoreboard; staff cases pick a Game through gameFor,
 * or edit arenas through ArenaSetup, the arena store and FieldBuilder. The as case calls onCommand
 * again with another sender, so every check is rerun against that player. Tab completion applies
 * the same gates through the SUBS pairs and ARENA_OPS, then keeps only words that start with what
 * is typed.
 */
package ai.resourcepack.addons.paintball.command;

import ai.resourcepack.addons.paintball.PaintballPlugin;
import ai.resourcepack.addons.paintball.arena.Arena;
import ai.resourcepack.addons.paintball.arena.ArenaSetup;
import ai.resourcepack.addons.paintball.arena.ArenaStore;
import ai.resourcepack.addons.paintball.arena.FieldBuilder;
import ai.resourcepack.addons.paintball.config.Settings;
import ai.resourcepack.addons.paintball.game.Game;
import ai.resourcepack.addons.paintball.game.Mode;
import ai.resourcepack.addons.paintball.team.Paint;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.addons.paintball.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /pb. Two halves: the loop people actually run (join, team, leave, scoreboard)
 * and the operator half (arena build, start, stop, reload), each gated behind
 * its own node in {@link Perms}. Errors come back as chat lines.
 *
 * <p>Admins can use {@code as <player> <what they run>} to run one command as
 * that online player.
 */
public final class PaintballCommand implements TabExecutor {

    private final PaintballPlugin plugin;

    public PaintballCommand(PaintballPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercasing with Locale.ROOT keeps matching the same whatever the server's default
        // locale is.
        String sub = args.length == 0 ? "join" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "join", "play" -> {
                if (!sender.hasPermission(Perms.JOIN)) return deny(sender);
                Player p = player(sender);
                if (p == null) return true;
                // With a second word the named arena is looked up, and whatever the lookup
                // returns, null included, goes to join; without one the default arena is used.
                Arena a = args.length > 1 ? plugin.arenas().get(args[1]) : plugin.games().defaultArena();
                plugin.games().join(p, a);
            }
            // Leave has no permission check, so a player can always get out; SUBS pairs it with an
            // empty node for the same reason.
            case "leave", "quit" -> {
                Player p = player(sender);
                if (p == null) return true;
                if (!plugin.games().playing(p)) {
                    Text.send(p, Text.error("You're not in paintball."));
                    return true;
                }
                plugin.games().leave(p);
            }
            case "team", "pick" -> {
                if (!sender.hasPermission(Perms.TEAM)) return deny(sender);
                Player p = player(sender);
                if (p == null) return true;
                Game g = plugin.games().of(p);
                String which = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
                Team t = Team.parse(which);
                // The game check comes first, so a player outside paintball sees the join hint
                // rather than the usage line. auto, random and any all reach pick with a null
                // team.
                if (g == null) Text.send(p, Text.error("Join first: <white>/pb join"));
                else if (t == null && !List.of("auto", "random", "any").contains(which)) {
                    Text.send(p, Text.error("/pb team <red|blue|auto>"));
                } else g.pick(p, t, false);
            }
            case "scoreboard", "sb", "score", "top" -> {
                if (!sender.hasPermission(Perms.SCOREBOARD)) return deny(sender);
                Player p = player(sender);
                if (p == null) return true;
                Game g = plugin.games().of(p);
                if (g == null) Text.send(p, Text.error("Join first: <white>/pb join"));
                else plugin.scoreboard().open(p, g);
            }
            case "colour", "color" -> {
                if (!sender.hasPermission(Perms.COLOUR)) return deny(sender);
                Player p = player(sender);
                if (p == null) return true;
                Game g = plugin.games().of(p);
                // Paint.parse gets the word as typed; only the random and any check lowercases it.
                String which = args.length > 1 ? args[1] : "";
                Paint c = Paint.parse(which);
                if (g == null) Text.send(p, Text.error("Join first: <white>/pb join"));
                else if (c == null && !List.of("random", "any").contains(which.toLowerCase(Locale.ROOT))) {
                    Text.send(p, Text.error("/pb colour <" + String.join("|", colourNames()) + "|random>"));
                } else g.colour(p, c, false);
            }
            case "practice" -> {
                if (!sender.hasPermission(Perms.PRACTICE)) return deny(sender);
                Player p = player(sender);
                if (p == null) return true;
                Game g = plugin.games().of(p);
                if (g == null) Text.send(p, Text.error("Join first: <white>/pb join"));
                else g.practice(p, !g.practising(p));
            }
            case "start" -> {
                // Rights are checked per subcommand, so the player half stays open to everyone.
                if (!sender.hasPermission(Perms.START)) return deny(sender);
                // The mode is the last word when it names one: /pb start ctf, /pb start <id> ctf.
                Mode mode = args.length > 1 ? Mode.parse(args[args.length - 1]) : null;
                // The id is the second word only when it isn't also the mode word. Traces: "/pb
                // start ctf" has two words and a mode, so id is null; "/pb start a1 ctf" gives id
                // a1; "/pb start a1", where a1 is not a mode, gives id a1 and a null mode.
                String id = args.length > (mode != null ? 2 : 1) ? args[1] : null;
                Game g = gameFor(sender, id, true);
                if (g == null) return true;
                // whyNot is a messages key, checked against the requested mode or, with none, the
                // game's current one. It is only shown when no match is live, since the live check
                // runs first.
                String whyNot = g.whyNot(mode != null ? mode : g.mode());
                if (g.live()) Text.send(sender, Text.error("A match is already on."));
                else if (whyNot != null) Text.send(sender, plugin.messages().component(whyNot));
                else if (g.start(mode)) {
                    Text.send(sender, Text.msg("Match on " + g.arena().name() + " starting."));
                }
            }
            case "stop", "end" -> {
                if (!sender.hasPermission(Perms.STOP)) return deny(sender);
                // joinSelf is false here, so stopping never puts the sender into a game.
                Game g = gameFor(sender, args.length > 1 ? args[1] : null, false);
                if (g == null) Text.send(sender, Text.error("Nobody is playing."));
                else g.stop();
            }
            case "as" -> {
                if (!sender.hasPermission(Perms.AS)) return deny(sender);
                // Needs at least three words: as, the player's name and one word for them to run.
                Player target = args.length > 2 ? Bukkit.getPlayerExact(args[1]) : null;
                if (target == null) {
                    Text.send(sender, Text.error("/pb as <online player> <what they run>"));
                    return true;
                }
                // Runs again with the target as sender, so the permission check applies to the
                // target. Staff subcommands only work on a target who holds their nodes too.
                return onCommand(target, command, label, Arrays.copyOfRange(args, 2, args.length));
            }
            case "reload" -> {
                if (!sender.hasPermission(Perms.RELOAD)) return deny(sender);
                // The returned flag says whether arenas.yml was reloaded too; the two replies
                // below tell the sender which happened.
                boolean arenas = plugin.reloadSettings();
                Text.send(sender, arenas
                        ? Text.msg("Reloaded config.yml and arenas.yml.")
                        : Text.msg("Reloaded config.yml. arenas.yml is left alone while somebody is playing."));
            }
            case "arena" -> {
                if (!sender.hasPermission(Perms.ARENA)) return deny(sender);
                // The leading "arena" word is dropped, so the helper sees the operation as its
                // first element.
                arena(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            default -> help(sender);
        }
        return true;
    }

    // === Game target ===========================================================

    /**
     * Which game an admin command means: the named arena's if an id is given,
     * else the sender's current game, else the default arena's.
     *
     * {@code joinSelf} puts a player sender into the arena first if they aren't
     * playing yet, and reports when nobody is in it.
     */
    private Game gameFor(CommandSender sender, String arenaId, boolean joinSelf) {
        // as also unwraps a proxied sender, so a player reached that way counts as self.
        Player self = as(sender);
        Arena arena = arenaId != null ? plugin.arenas().get(arenaId) : null;
        // A named id that doesn't exist stops here with an error instead of falling back to the
        // sender's game or the default arena.
        if (arenaId != null && arena == null) {
            Text.send(sender, Text.error("No arena called " + arenaId + "."));
            return null;
        }
        // Without an id, the sender's current game wins over the default arena.
        if (arena == null && self != null && plugin.games().of(self) != null) {
            return plugin.games().of(self);
        }
        if (arena == null) arena = plugin.games().defaultArena();
        if (arena == null) {
            Text.send(sender, Text.error("There's no arena yet: "
                    + "<white>/pb arena generate <id> confirm</white> builds one where you stand."));
            return null;
        }
        // With joinSelf, a player who isn't playing is joined first, and a refused join ends the
        // lookup with null.
        if (joinSelf && self != null && !plugin.games().playing(self)
                && !plugin.games().join(self, arena)) return null;
        // existing is asked after any join, so null means there is still no game for that arena,
        // which is reported only when joinSelf is set.
        Game g = plugin.games().existing(arena.id());
        if (g == null && joinSelf) Text.send(sender, Text.error("Nobody is in " + arena.name() + " yet."));
        return g;
    }

    // === Arena building ========================================================

    private void arena(CommandSender sender, String[] a) {
        // No operation, or list, prints every arena: open when enabled, ready when nothing is
        // missing, otherwise the missing parts in red.
        if (a.length == 0 || a[0].equalsIgnoreCase("list")) {
            if (plugin.arenas().all().isEmpty()) {
                Text.send(sender, Text.msg("No arenas yet. <white>/pb arena generate <id> confirm</white> builds one where you stand."));
            } else {
                for (Arena x : plugin.arenas().all()) {
                    String state = x.enabled() ? "<#5BE37D>open"
                            : x.missing().isEmpty() ? "<#FFD23F>ready"
                            : "<#FF5C5C>needs " + String.join(", ", x.missing());
                    Text.send(sender, Text.msg("<white><bold>" + x.name() + "</bold></white> "
                            + "<#5F6368>(" + x.id() + ", " + x.worldName() + ")</#5F6368>  " + state));
                }
            }
            return;
        }

        // A sender with no player behind it can only run the world-and-coordinates form of
        // generate, which needs seven words: generate, id, at, world, x, y and z. It also needs
        // the generate node on top of the arena node.
        Player p = as(sender);
        if (p == null) {
            if (a.length >= 7 && a[0].equalsIgnoreCase("generate") && a[2].equalsIgnoreCase("at")) {
                if (!sender.hasPermission(Perms.ARENA_GENERATE)) { deny(sender); return; }
                consoleGenerate(sender, a);
                return;
            }
            Text.send(sender, Text.error("Arena setup is done in game "
                    + "(or: /pb arena generate <id> at <world> <x> <y> <z> [name])."));
            return;
        }
        ArenaSetup setup = plugin.setup();
        String op = a[0].toLowerCase(Locale.ROOT);

        if (op.equals("wand")) {
            p.getInventory().addItem(setup.wand());
            Text.send(p, Text.msg("Left-click one corner, right-click the other, then <white>/pb arena setbounds <id></white>."));
            return;
        }

        if (a.length < 2) {
            Text.send(p, Text.error("/pb arena " + op + " <id>"));
            return;
        }
        // The arena id is lowercased; rest joins every word after it with single spaces, or is
        // null when there are none.
        String id = a[1].toLowerCase(Locale.ROOT);
        String rest = a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)) : null;

        switch (op) {
            case "create" -> setup.create(p, id, rest);
            case "generate" -> {
                if (!p.hasPermission(Perms.ARENA_GENERATE)) { deny(p); return; }
                // Without a word starting with confirm, only the warning and the exact confirm
                // command are shown, and nothing is built.
                if (rest == null || !rest.toLowerCase(Locale.ROOT).startsWith("confirm")) {
                    Text.send(p, Text.msg("This builds a speedball field centred on you and "
                            + "replaces every block in a 31 \u00d7 13 \u00d7 57 box."));
                    Text.send(p, Text.msg("Best in an empty world (<white>/mv create paintball2 normal --world-type flat</white>). "
                            + "Run <white>/pb arena generate " + id + " confirm [name]</white> to build it."));
                    return;
                }
                // The name is whatever follows confirm: "confirm Big Field" gives "Big Field",
                // while a bare "confirm" gives null.
                String name = rest.length() > "confirm".length() ? rest.substring("confirm".length()).trim() : null;
                Arena target = plugin.arenas().get(id);
                // An arena with this id in another world is dropped, after its running game is
                // stopped, and made again here; in the same world the existing arena is kept and
                // rebuilt.
                if (target != null && !target.worldName().equals(p.getWorld().getName())) {
                    Game running = plugin.games().existing(id);
                    if (running != null) running.stop();
                    plugin.arenas().remove(id);
                    target = null;
                }
                // An empty name after confirm is passed as null, and a null from create ends the
                // command before anything is built.
                if (target == null) target = setup.create(p, id, name != null && !name.isEmpty() ? name : null);
                if (target == null) return;
                new FieldBuilder(p.getLocation()).build(target, setup);
                // The waiting spot is read only after the build, and the player is moved to it.
                p.teleport(target.waiting());
                Text.send(p, Text.msg("Built <#FFD23F>" + target.name() + "</#FFD23F>. <white>/pb start</white> when you're ready."));
            }
            default -> {
                Arena arena = plugin.arenas().get(id);
                if (arena == null) {
                    Text.send(p, Text.error("No arena called " + id + ". <white>/pb arena list"));
                    return;
                }
                switch (op) {
                    case "setwaiting", "waiting", "setlobby" -> setup.setWaiting(p, arena);
                    // "any" sends a null team to addSpawn; any other word that doesn't parse as a
                    // team gets the usage line.
                    case "addspawn", "spawn" -> {
                        Team t = Team.parse(a.length > 2 ? a[2] : null);
                        // "any" is a spawn open to either side.
                        if (t == null && !(a.length > 2 && a[2].equalsIgnoreCase("any"))) {
                            Text.send(p, Text.error("/pb arena addspawn " + id + " <red|blue|any>"));
                        } else setup.addSpawn(p, arena, t);
                    }
                    case "clearspawns" -> {
                        Team t = Team.parse(a.length > 2 ? a[2] : null);
                        if (t == null && !(a.length > 2 && a[2].equalsIgnoreCase("any"))) {
                            Text.send(p, Text.error("/pb arena clearspawns " + id + " <red|blue|any>"));
                        } else setup.clearSpawns(p, arena, t);
                    }
                    // A flag belongs to one side, so "any" is not accepted here.
                    case "setflag", "flag" -> {
                        Team t = Team.parse(a.length > 2 ? a[2] : null);
                        if (t == null) Text.send(p, Text.error("/pb arena setflag " + id + " <red|blue>"));
                        else setup.setFlag(p, arena, t);
                    }
                    case "set", "option" -> option(p, arena, a);
                    case "unset" -> {
                        if (a.length < 3) {
                            Text.send(p, Text.error("/pb arena unset " + id + " <option>"));
                            return;
                        }
                        // A null value clears the arena's own setting. The arena is saved before
                        // the plugin is told it changed.
                        arena.setting(a[2], null);
                        plugin.arenas().save();
                        plugin.arenaSettingsChanged(arena);
                        Text.send(p, Text.msg(arena.name() + " follows config.yml for <white>" + a[2] + "</white> again."));
                    }
                    case "setbounds", "bounds" -> setup.setBounds(p, arena);
                    case "enable", "open" -> setup.enable(p, arena, true);
                    case "disable", "close" -> setup.enable(p, arena, false);
                    case "tp", "goto" -> {
                        if (arena.waiting() != null) p.teleport(arena.waiting());
                        else Text.send(p, Text.error(arena.name() + " has no waiting spot yet."));
                    }
                    case "name", "rename" -> {
                        if (rest == null) {
                            Text.send(p, Text.error("/pb arena name " + id + " <display name>"));
                        } else {
                            // A rename is saved but does not call arenaSettingsChanged, unlike set
                            // and unset.
                            arena.name(rest);
                            plugin.arenas().save();
                            Text.send(p, Text.msg("Renamed to <#FFD23F>" + rest + "</#FFD23F>."));
                        }
                    }
                    case "delete", "remove" -> {
                        // Deleting needs its own node on top of the arena node, and any running
                        // game is stopped before the arena is removed.
                        if (!p.hasPermission(Perms.ARENA_DELETE)) { deny(p); return; }
                        Game g = plugin.games().existing(arena.id());
                        if (g != null) g.stop();
                        plugin.arenas().remove(arena.id());
                        Text.send(p, Text.msg("Deleted " + arena.name() + "."));
                    }
                    default -> Text.send(p, Text.error("Unknown: /pb arena " + op));
                }
            }
        }
    }

    /**
     * /pb arena generate <id> at <world> <x> <y> <z> [name] - from the console,
     * where there is no player to centre on.
     */
    private void consoleGenerate(CommandSender sender, String[] a) {
        // Words are read by position: id, then the literal at, then the world name and three
        // coordinates, then an optional name.
        String id = a[1].toLowerCase(Locale.ROOT);
        World world = Bukkit.getWorld(a[3]);
        // The id must match ArenaStore.ID, and the world must be loaded under that name.
        if (world == null || !ArenaStore.ID.matcher(id).matches()) {
            Text.send(sender, Text.error("No world " + a[3] + ", or a bad arena id."));
            return;
        }
        double x, y, z;
        try {
            x = Double.parseDouble(a[4]);
            y = Double.parseDouble(a[5]);
            z = Double.parseDouble(a[6]);
        } catch (NumberFormatException e) {
            Text.send(sender, Text.error("x y z have to be numbers."));
            return;
        }
        // The name defaults to the id when no words follow the coordinates.
        String name = a.length > 7 ? String.join(" ", Arrays.copyOfRange(a, 7, a.length)) : id;
        Arena old = plugin.arenas().get(id);
        if (old != null && plugin.games().existing(id) != null) plugin.games().existing(id).stop();
        // A new Arena is always made and stored, even when one with this id exists, after that
        // arena's running game is stopped.
        Arena target = new Arena(id, name, world.getName());
        plugin.arenas().put(target);
        new FieldBuilder(new Location(world, x, y, z)).build(target, plugin.setup());
        Text.send(sender, Text.msg("Built and opened " + name + " in " + world.getName() + "."));
    }

    /** /pb arena set <id> <option> <value>: checks the value against config.yml's and keeps it for this arena. */
    private void option(Player p, Arena arena, String[] a) {
        // Needs set, id, option and at least one value word; a value of several words is rejoined
        // with spaces.
        if (a.length < 4) {
            Text.send(p, Text.error("/pb arena set " + arena.id() + " <option> <value>"));
            return;
        }
        String path = a[2];
        // Only option paths listed by Settings.arenaOptions for the loaded config are accepted.
        if (!Settings.arenaOptions(plugin.getConfig()).contains(path)) {
            Text.send(p, Text.error("No option " + path + ". <white>/pb arena set " + arena.id() + " <tab></white> lists them."));
            return;
        }
        Object value;
        try {
            // The config's own value for the path serves as the example parse works from; a value
            // it rejects comes back as an IllegalArgumentException whose message follows "takes"
            // in the reply.
            value = Settings.parse(path, Settings.example(plugin.getConfig(), path),
                    String.join(" ", Arrays.copyOfRange(a, 3, a.length)));
        } catch (IllegalArgumentException e) {
            Text.send(p, Text.error(path + " takes " + e.getMessage()));
            return;
        }
        // The parsed value is kept on the arena, saved, and then the plugin is told, in the same
        // order as unset.
        arena.setting(path, value);
        plugin.arenas().save();
        plugin.arenaSettingsChanged(arena);
        Text.send(p, Text.msg(arena.name() + ": <white>" + path + "</white> is now " + value + "."));
    }

    // === Plumbing ==============================================================

    private static List<String> colourNames() {
        List<String> out = new ArrayList<>();
        // Names come in Paint.values() order, so the usage line and tab list share one order.
        for (Paint c : Paint.values()) out.add(c.id());
        return out;
    }

    private static Player as(CommandSender sender) {
        // A plain player sender is itself; a proxied sender counts when its callee is a player,
        // and anything else gives null.
        if (sender instanceof Player p) return p;
        if (sender instanceof ProxiedCommandSender proxied
                && proxied.getCallee() instanceof Player callee) return callee;
        return null;
    }

    /** The player behind the sender, or null after telling the sender so. */
    private static Player player(CommandSender sender) {
        Player p = as(sender);
        if (p == null) Text.send(sender, Text.error("Players only (or /pb as <player> ...)."));
        return p;
    }

    /**
     * Returns true so a case can return it directly; a false from onCommand would make Bukkit
     * print the command's usage as well.
     */
    private static boolean deny(CommandSender sender) {
        Text.send(sender, Text.error("You can't do that."));
        return true;
    }

    private static void help(CommandSender s) {
        Text.send(s, Text.msg("<white>/pb join</white> <#9AA0A6>·</#9AA0A6> <white>/pb team <red|blue|auto></white> "
                + "<#9AA0A6>·</#9AA0A6> <white>/pb leave</white> <#9AA0A6>·</#9AA0A6> <white>/pb scoreboard</white> "
                + "<#9AA0A6>(or F in a match)"));
        // The first line always shows; each later line only shows when the sender holds one of the
        // nodes it covers.
        if (s.hasPermission(Perms.COLOUR) || s.hasPermission(Perms.PRACTICE)) {
            Text.send(s, Text.msg("<white>/pb colour <name|random></white> <#9AA0A6>·</#9AA0A6> <white>/pb practice</white>"));
        }
        if (s.hasPermission(Perms.START) || s.hasPermission(Perms.STOP) || s.hasPermission(Perms.RELOAD)
                || s.hasPermission(Perms.AS)) {
            Text.send(s, Text.msg("<white>/pb start [arena] [teams|ffa|ctf]</white> <#9AA0A6>(works alone) ·</#9AA0A6> <white>/pb stop</white> "
                    + "<#9AA0A6>·</#9AA0A6> <white>/pb reload</white> <#9AA0A6>·</#9AA0A6> <white>/pb as <player> ...</white>"));
        }
        if (s.hasPermission(Perms.ARENA)) {
            Text.send(s, Text.msg("<white>/pb arena</white> <#9AA0A6>list · generate <id> confirm · create · setwaiting · "
                    + "addspawn · clearspawns · setflag · wand · setbounds · enable · disable · tp · name · set · unset · delete"));
        }
    }

    /** The subcommands a sender may run, each listed after the node it needs. */
    private static final List<String> SUBS = List.of(
            Perms.JOIN, "join", Perms.TEAM, "team", "", "leave", Perms.SCOREBOARD, "scoreboard",
            Perms.COLOUR, "colour", Perms.PRACTICE, "practice", Perms.START, "start", Perms.STOP, "stop",
            Perms.ARENA, "arena", Perms.RELOAD, "reload", Perms.AS, "as");

    /**
     * Arena operations offered as the second word after arena, in the order help lists them.
     */
    private static final List<String> ARENA_OPS = List.of("list", "generate", "create", "setwaiting",
            "addspawn", "clearspawns", "setflag", "wand", "setbounds", "enable", "disable", "tp", "name",
            "set", "unset", "delete");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Read once, since the arena node gates several branches below.
        boolean arenas = sender.hasPermission(Perms.ARENA);
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            // Steps by two through the node and name pairs, adding a name when its node is empty
            // or held.
            for (int i = 0; i < SUBS.size(); i += 2) {
                if (SUBS.get(i).isEmpty() || sender.hasPermission(SUBS.get(i))) out.add(SUBS.get(i + 1));
            }
        } else if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                // join, start and stop suggest arena ids, since each accepts one as its second
                // word.
                case "join", "start", "stop" -> plugin.arenas().all().forEach(x -> out.add(x.id()));
                case "team", "pick" -> out.addAll(List.of("red", "blue", "auto"));
                case "colour", "color" -> { out.addAll(colourNames()); out.add("random"); }
                case "arena" -> {
                    if (arenas) out.addAll(ARENA_OPS);
                }
                case "as" -> Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
                default -> {}
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("start")) {
            for (Mode m : Mode.values()) out.add(m.id());
        } else if (args.length == 3 && args[0].equalsIgnoreCase("arena") && arenas
                && !List.of("list", "wand", "create", "generate").contains(args[1].toLowerCase(Locale.ROOT))) {
            plugin.arenas().all().forEach(x -> out.add(x.id()));
        } else if (args.length == 4 && args[0].equalsIgnoreCase("arena") && arenas) {
            String op = args[1].toLowerCase(Locale.ROOT);
            if (op.equals("addspawn") || op.equals("clearspawns")) out.addAll(List.of("red", "blue", "any"));
            if (op.equals("setflag")) out.addAll(List.of("red", "blue"));
            if (op.equals("set")) out.addAll(Settings.arenaOptions(plugin.getConfig()));
            // For unset, only the settings this arena already overrides are offered.
            Arena a = plugin.arenas().get(args[2]);
            if (op.equals("unset") && a != null) out.addAll(a.settings().keySet());
        }
        // Only suggestions starting with the word being typed are kept, compared without case.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(typed));
        return out;
    }
}
