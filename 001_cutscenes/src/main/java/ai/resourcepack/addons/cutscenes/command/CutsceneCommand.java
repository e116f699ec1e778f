/*
 * Handles /cutscene: the first argument picks a handler, the remaining arguments go to it as
 * `rest`, and any staff word is refused before dispatch unless the sender holds the admin
 * permission. Each handler checks its own arguments, replies through the plugin's message keys,
 * and calls into the plugin's scenes, selections, runs, recorder, stats or triggers. Create and
 * delete rebuild the triggers after the scene store changes. Tab completion offers the same words:
 * the first argument lists player words plus, for staff, staff words, and later positions are
 * chosen by a "word position" key.
 */
package ai.resourcepack.addons.cutscenes.command;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.api.CutsceneRun;
import ai.resourcepack.addons.cutscenes.area.Selections;
import ai.resourcepack.addons.cutscenes.play.Anchor;
import ai.resourcepack.addons.cutscenes.play.Stats;
import ai.resourcepack.addons.cutscenes.record.Recorder;
import ai.resourcepack.addons.cutscenes.scene.NewScene;
import ai.resourcepack.addons.cutscenes.scene.SceneCheck;
import ai.resourcepack.addons.cutscenes.scene.Scenes;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** The /cutscene command and its tab completion. */
public final class CutsceneCommand implements TabExecutor {

    /** Staff words need this; skip and jump are the viewers' own. */
    private static final String ADMIN = "cutscenes.admin";

    /**
     * Any word in this list is refused to senders without ADMIN before the switch runs. A word in
     * neither list still reaches the switch and ends in the help message.
     */
    private static final List<String> STAFF = List.of("wand", "create", "edit", "play", "stop",
            "record", "stats", "reset", "reload", "list", "delete");
    /**
     * Used only for tab completion; skip and jump do their own checks, and jump still wants ADMIN
     * or a dialog offer.
     */
    private static final List<String> PLAYER = List.of("skip", "jump", "help");

    private final CutscenesPlugin plugin;

    public CutsceneCommand(CutscenesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command acts as "help". Lower-casing with ROOT lets "PLAY" match
        // "play" whatever the server locale.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Math.min keeps the start index within bounds: empty args copy the range 0..0, giving an
        // empty array, and ["play","intro"] copies 1..2, giving ["intro"].
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        if (STAFF.contains(sub) && !sender.hasPermission(ADMIN)) {
            send(sender, "no-permission");
            return true;
        }
        switch (sub) {
            case "wand" -> wand(sender);
            case "create" -> create(sender, rest);
            case "edit" -> edit(sender, rest);
            case "play" -> play(sender, rest);
            case "stop" -> stop(sender, rest);
            case "skip" -> skip(sender);
            case "jump" -> jump(sender, rest);
            case "record" -> record(sender, rest);
            case "stats" -> stats(sender, rest);
            case "reset" -> reset(sender, rest);
            case "reload" -> {
                // The reply counts the scenes as they stand after the reload.
                plugin.reloadEverything();
                send(sender, "reloaded", "count", String.valueOf(plugin.scenes().ids().size()));
            }
            case "list" -> send(sender, "list", "count", String.valueOf(plugin.scenes().ids().size()),
                    "scenes", String.join(", ", plugin.scenes().ids()));
            case "delete" -> delete(sender, rest);
            default -> send(sender, "help");
        }
        // Returning true keeps Bukkit from printing the command's usage text; every outcome is
        // answered by a message key instead.
        return true;
    }

    private void send(CommandSender to, String key, String... pairs) {
        plugin.messages().send(to, key, pairs);
    }

    /**
     * Replies "player-only" before returning null, so callers just return on null and must not
     * send a second message.
     */
    private Player player(CommandSender s) {
        if (s instanceof Player p) return p;
        send(s, "player-only");
        return null;
    }

    /**
     * Sends "help" when no id is given and "no-such-scene" when the id is unknown, so callers only
     * check isEmpty.
     */
    private Optional<Scenes.Entry> scene(CommandSender s, String[] a) {
        if (a.length == 0) {
            send(s, "help");
            return Optional.empty();
        }
        Optional<Scenes.Entry> e = plugin.scenes().get(a[0]);
        if (e.isEmpty()) send(s, "no-such-scene", "scene", a[0]);
        return e;
    }

    private void wand(CommandSender s) {
        Player p = player(s);
        if (p == null) return;
        p.getInventory().addItem(plugin.selections().wand());
        send(p, "wand-given");
    }

    private void create(CommandSender s, String[] a) {
        Player p = player(s);
        if (p == null) return;
        // The id must match SCENE_ID and be unused, and the wand selection must have both corners
        // in one world.
        if (a.length == 0 || !SceneCheck.SCENE_ID.matcher(a[0]).matches()) {
            send(p, "bad-id");
            return;
        }
        if (plugin.scenes().get(a[0]).isPresent()) {
            send(p, "scene-exists", "scene", a[0]);
            return;
        }
        Optional<Selections.Box> box = plugin.selections().selection(p);
        if (box.isEmpty()) {
            send(p, "no-selection");
            return;
        }
        try {
            // The new scene's area is the selection's world and its per-axis min and max corners;
            // skins and triggers are then updated for it. An IOException skips the "created"
            // reply.
            Scenes.Entry saved = plugin.scenes().save(NewScene.of(a[0], box.get().world(), box.get().min(), box.get().max()));
            plugin.skins().prepare(saved.scene());
            plugin.triggers().rebuild();
        } catch (IOException e) {
            send(p, "write-failed", "reason", String.valueOf(e.getMessage()));
            return;
        }
        send(p, "created", "scene", a[0]);
    }

    private void edit(CommandSender s, String[] a) {
        Player p = player(s);
        if (p == null) return;
        // Editing can be switched off in settings; the check runs before the scene lookup.
        if (!plugin.settings().editEnabled()) {
            send(p, "edit-disabled");
            return;
        }
        scene(p, a).ifPresent(e -> plugin.edits().open(p, e));
    }

    /** play <id> [player,player...|all] [here] */
    private void play(CommandSender s, String[] a) {
        Optional<Scenes.Entry> e = scene(s, a);
        if (e.isEmpty()) return;
        // "here" counts only as the last argument and only after the id: ["intro","here"] sets
        // here with names 0, so the sender alone watches.
        boolean here = a.length > 1 && a[a.length - 1].equalsIgnoreCase("here");
        // Counts the arguments between the id and an optional "here": ["intro","a,b","here"] gives
        // 1 and ["intro","all"] gives 1. Only a[1] is read as the viewer list.
        int names = here ? a.length - 2 : a.length - 1;
        List<Player> viewers = new ArrayList<>();
        if (names <= 0) {
            Player p = player(s);
            if (p == null) return;
            viewers.add(p);
        } else if (a[1].equalsIgnoreCase("all")) {
            viewers.addAll(Bukkit.getOnlinePlayers());
        } else {
            // A comma list of exact names; the first unknown name stops the whole command before
            // anything plays.
            for (String name : a[1].split(",")) {
                Player p = Bukkit.getPlayerExact(name);
                if (p == null) {
                    send(s, "unknown-player", "player", name);
                    return;
                }
                viewers.add(p);
            }
        }
        Location at = null;
        // Playing "here" needs a player sender for the location and a scene Anchor.portable
        // accepts. Otherwise `at` stays null for runs().play.
        if (here) {
            Player p = player(s);
            if (p == null) return;
            if (!Anchor.portable(e.get().scene())) {
                send(s, "not-portable", "scene", a[0]);
                return;
            }
            at = p.getLocation();
        }
        Optional<CutsceneRun> run = plugin.runs().play(a[0], viewers, at);
        // The reply counts the run's own viewers rather than the list built here.
        if (run.isEmpty()) send(s, "play-failed", "scene", a[0]);
        else send(s, "playing", "scene", a[0], "count", String.valueOf(run.get().viewers().size()));
    }

    /** stop [player|all]; without one, the sender's own scene. */
    private void stop(CommandSender s, String[] a) {
        if (a.length > 0 && a[0].equalsIgnoreCase("all")) {
            // The count is read before stopAll so the reply reports how many runs there were.
            int n = plugin.runs().runs().size();
            plugin.runs().stopAll();
            send(s, "stopped", "count", String.valueOf(n));
            return;
        }
        // A named player is looked up by exact name; with no name the sender must be a player.
        // player() has already replied when it yields null, so only the named case sends
        // "unknown-player".
        Player p = a.length > 0 ? Bukkit.getPlayerExact(a[0]) : player(s);
        if (p == null) {
            if (a.length > 0) send(s, "unknown-player", "player", a[0]);
            return;
        }
        // The identity test p == s picks the reply for the sender's own scene over the one naming
        // another player.
        if (plugin.runs().stop(p)) send(s, "stopped", "count", "1");
        else if (p == s) send(s, "not-in-scene");
        else send(s, "player-not-in-scene", "player", p.getName());
    }

    private void skip(CommandSender s) {
        Player p = player(s);
        // Success is silent; only a viewer with no run is told.
        if (p != null && !plugin.runs().skip(p)) send(p, "not-in-scene");
    }

    private void jump(CommandSender s, String[] a) {
        Player p = player(s);
        // A jump with no marker name ends silently.
        if (p == null || a.length == 0) return;
        Optional<CutsceneRun> run = plugin.runs().runOf(p);
        if (run.isEmpty()) {
            send(p, "not-in-scene");
            return;
        }
        // Without the permission a viewer may only take the jump a dialog just offered.
        if (!p.hasPermission(ADMIN) && !plugin.runs().takeOffer(p, a[0])) {
            send(p, "no-permission");
            return;
        }
        // jump returns false for a marker name the running scene lacks.
        if (!run.get().jump(a[0])) send(p, "no-such-marker", "marker", a[0]);
    }

    /** record <scene> <actor|camera> [from] [length], or record stop. Times are in ticks. */
    private void record(CommandSender s, String[] a) {
        Player p = player(s);
        if (p == null) return;
        // "record stop" is handled before any scene lookup, so it needs no further arguments.
        if (a.length > 0 && a[0].equalsIgnoreCase("stop")) {
            if (!plugin.recorder().finish(p)) send(p, "not-recording");
            return;
        }
        if (a.length < 2) {
            send(p, "help");
            return;
        }
        Optional<Scenes.Entry> e = scene(p, a);
        if (e.isEmpty()) return;
        int from, length;
        try {
            // `from` defaults to 0 and `length` to MAX_SCENE_TICKS; a non-number in either shows
            // help.
            from = a.length > 2 ? Integer.parseInt(a[2]) : 0;
            length = a.length > 3 ? Integer.parseInt(a[3]) : SceneCheck.MAX_SCENE_TICKS;
        } catch (NumberFormatException ex) {
            send(p, "help");
            return;
        }
        // An existing camera, or a new id starting with "camera", takes the camera; else an actor.
        String id = a[1];
        // && binds tighter than ||: an existing camera id, or a new id that is no existing actor
        // and starts with "camera", records the camera. A new "camera2" becomes a camera, while an
        // existing actor "cameraman" stays an actor.
        boolean camera = cameras(e.get().scene()).contains(id)
                || !actors(e.get().scene()).contains(id) && id.startsWith("camera");
        // Exactly one of the actor and camera ids is set; the other is null.
        Recorder.Target target = new Recorder.Target(camera ? null : id, camera ? id : null, true);
        plugin.recorder().start(p, e.get(), target, from, length);
    }

    private void stats(CommandSender s, String[] a) {
        if (a.length == 0) {
            send(s, "help");
            return;
        }
        // "stats <scene> reset" clears the counts; any other second word shows them.
        if (a.length > 1 && a[1].equalsIgnoreCase("reset")) {
            plugin.stats().reset(a[0]);
            send(s, "stats-reset", "scene", a[0]);
            return;
        }
        Stats.Counts c = plugin.stats().of(a[0]);
        // A null `since` is shown as "-".
        send(s, "stats", "scene", a[0], "since", c.since == null ? "-" : c.since,
                "plays", String.valueOf(c.plays), "finished", String.valueOf(c.finished),
                "skipped", String.valueOf(c.skipped), "stopped", String.valueOf(c.stopped),
                "quit", String.valueOf(c.quit));
    }

    /** reset <player> [scene]: forgets the player's once and cooldown records. */
    private void reset(CommandSender s, String[] a) {
        if (a.length == 0) {
            send(s, "help");
            return;
        }
        // Only online players can be reset, found by exact name.
        Player p = Bukkit.getPlayerExact(a[0]);
        if (p == null) {
            send(s, "unknown-player", "player", a[0]);
            return;
        }
        // No scene argument passes null; the returned count of records removed goes into the
        // reply.
        int n = plugin.triggers().reset(p.getUniqueId(), a.length > 1 ? a[1] : null);
        send(s, "records-reset", "player", p.getName(), "count", String.valueOf(n));
    }

    private void delete(CommandSender s, String[] a) {
        Optional<Scenes.Entry> e = scene(s, a);
        if (e.isEmpty()) return;
        try {
            plugin.scenes().delete(a[0]);
        } catch (IOException ex) {
            send(s, "write-failed", "reason", String.valueOf(ex.getMessage()));
            return;
        }
        // Triggers are rebuilt only once the delete has succeeded.
        plugin.triggers().rebuild();
        send(s, "deleted", "scene", a[0]);
    }

    private static List<String> actors(SceneWire.Scene scene) {
        // A scene with no actors list yields an empty list, so callers can use contains without
        // null checks.
        return scene.actors == null ? List.of() : scene.actors.stream().map(x -> x.id).toList();
    }

    private static List<String> cameras(SceneWire.Scene scene) {
        return scene.cameras == null ? List.of() : scene.cameras.stream().map(x -> x.id).toList();
    }

    /**
     * Completes the last argument from options chosen by the subcommand and the argument's
     * position, then filters them by prefix.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean staff = sender.hasPermission(ADMIN);
        List<String> options = new ArrayList<>();
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            options.addAll(PLAYER);
            if (staff) options.addAll(STAFF);
        } else if (sub.equals("jump") && args.length == 2 && sender instanceof Player p) {
            plugin.runs().runOf(p).ifPresent(r -> {
                if (r.scene().markers != null) for (SceneWire.Marker m : r.scene().markers) options.add(m.name);
            });
        } else if (staff) {
            List<String> players = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            // The key joins the word and the argument count: "play 3" is the argument after the
            // scene id, e.g. "/cutscene play intro <here>".
            switch (sub + " " + args.length) {
                case "edit 2", "play 2", "stats 2", "delete 2", "reset 3" -> options.addAll(plugin.scenes().ids());
                case "record 2" -> {
                    options.add("stop");
                    options.addAll(plugin.scenes().ids());
                }
                // Record completions come from the scene named in args[1], listing its actor ids
                // and then its camera ids.
                case "record 3" -> plugin.runs().scene(args[1]).ifPresent(sc -> {
                    options.addAll(actors(sc));
                    options.addAll(cameras(sc));
                });
                case "play 3" -> {
                    options.addAll(players);
                    options.addAll(List.of("all", "here"));
                }
                case "play 4" -> options.add("here");
                case "stop 2" -> {
                    options.addAll(players);
                    options.add("all");
                }
                case "stats 3" -> options.add("reset");
                case "reset 2" -> options.addAll(players);
                default -> {}
            }
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Matching is case-insensitive on prefix; null options such as unnamed markers are dropped
        // here.
        return options.stream().filter(o -> o != null && o.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
