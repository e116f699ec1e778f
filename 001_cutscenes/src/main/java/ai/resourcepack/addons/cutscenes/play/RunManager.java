package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.api.CutsceneEndEvent;
import ai.resourcepack.addons.cutscenes.api.CutsceneRun;
import ai.resourcepack.addons.cutscenes.api.CutsceneStartEvent;
import ai.resourcepack.addons.cutscenes.api.Cutscenes;
import ai.resourcepack.addons.cutscenes.libs.common.scheduler.Tasks;
import ai.resourcepack.addons.cutscenes.scene.Scenes;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.api.event.DialogClickEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.EventExecutor;

/**
 * Who is watching what. Starts cutscenes, knows which run each player is in,
 * and while a scene plays keeps viewers on the camera and in spectator mode
 * and keeps the stage's own entities from burning.
 */
public final class RunManager implements Cutscenes, Listener {

    private final CutscenesPlugin plugin;

    /**
     * Iterated by joins and stopAll while runs can end, so the list type lets a loop run over a
     * fixed snapshot.
     */
    private final List<Run> runs = new CopyOnWriteArrayList<>();
    /**
     * Each player maps to at most one run; start leaves any old run before a new one is stored
     * here.
     */
    private final Map<UUID, Run> byViewer = new ConcurrentHashMap<>();

    private Map<String, EmoteFiles.Emote> ownEmotes = Map.of();

    public RunManager(final CutscenesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Loads the emotes this plugin ships itself. */
    public void load() {
        this.ownEmotes = EmoteFiles.own(plugin);
    }

    Map<String, EmoteFiles.Emote> ownEmotes() {
        return this.ownEmotes;
    }

    // -----------------------------------------------------------
    // The public API.
    // -----------------------------------------------------------

    @Override
    public List<String> ids() {
        return plugin.scenes().ids();
    }

    @Override
    public Optional<SceneWire.Scene> scene(final String id) {
        return plugin.scenes().get(id).map(Scenes.Entry::scene);
    }

    @Override
    public Optional<CutsceneRun> play(final String id, final Collection<? extends Player> viewers) {
        final Optional<Scenes.Entry> entry = plugin.scenes().get(id);
        if (entry.isEmpty()) return Optional.empty();
        // Optional is invariant, so the identity map widens Optional<Run> to
        // Optional<CutsceneRun>.
        return start(entry.get().scene(), viewers, null, false, null).map(r -> r);
    }

    @Override
    public Optional<CutsceneRun> play(final String id, final Collection<? extends Player> viewers, final Location at) {
        final Optional<Scenes.Entry> entry = plugin.scenes().get(id);
        if (entry.isEmpty()) return Optional.empty();
        // A null location plays the scene in its own area; a location is accepted only for an
        // anchored scene.
        if (at != null && !Anchor.portable(entry.get().scene())) {
            plugin.getLogger().warning("Scene " + id + " has no anchor, so it only plays in its own area.");
            return Optional.empty();
        }
        return start(entry.get().scene(), viewers, at, false, null).map(r -> r);
    }

    /**
     * Plays the next scene. Unlike {@link #play(String, Collection, Location)},
     * a location is ignored rather than refused when the scene has no anchor.
     */
    Optional<Run> playNext(final String id, final Collection<? extends Player> viewers, final Location at) {
        final Optional<Scenes.Entry> entry = plugin.scenes().get(id);
        if (entry.isEmpty()) return Optional.empty();
        // A location given for an unanchored scene is dropped, and the scene plays in its own
        // area.
        final Location where = at != null && Anchor.portable(entry.get().scene()) ? at : null;
        return start(entry.get().scene(), viewers, where, false, null);
    }

    @Override
    public Optional<CutsceneRun> runOf(final Player player) {
        return runOfInternal(player).map(r -> r);
    }

    Optional<Run> runOfInternal(final Player player) {
        return player == null ? Optional.empty() : Optional.ofNullable(byViewer.get(player.getUniqueId()));
    }

    @Override
    public Collection<? extends CutsceneRun> runs() {
        return Collections.unmodifiableList(runs);
    }

    // -----------------------------------------------------------
    // Previews: a run that only the editor sees.
    // -----------------------------------------------------------

    public void preview(final Player opener, final SceneWire.Scene scene, final Set<String> allowedCommands) {
        start(scene, List.of(opener), null, true, allowedCommands);
    }

    // -----------------------------------------------------------
    // Starting and ending.
    // -----------------------------------------------------------

    private Optional<Run> start(final SceneWire.Scene scene,
                                 final Collection<? extends Player> who,
                                 final Location at,
                                 final boolean preview,
                                 final Set<String> allowed) {
        // An explicit location's world wins; otherwise the scene's area names it, and a scene
        // without an area gets no world and is refused.
        final World world = at != null
                ? at.getWorld()
                : scene.area == null ? null : Bukkit.getWorld(scene.area.world);
        if (world == null) {
            plugin.getLogger().warning("Scene " + scene.id + " plays in "
                    + (scene.area == null ? "no world" : scene.area.world) + ", which is not loaded.");
            return Optional.empty();
        }

        final List<Player> viewers = new ArrayList<>();
        for (final Player p : who) {
            // Drops nulls, offline players and duplicates; with none left, no event fires and no
            // run starts.
            if (p != null && p.isOnline() && !viewers.contains(p)) viewers.add(p);
        }
        if (viewers.isEmpty()) return Optional.empty();

        // The event fires before any old run is left, so a cancelled start leaves every viewer's
        // current scene untouched.
        final CutsceneStartEvent ask = new CutsceneStartEvent(scene, viewers, preview);
        Bukkit.getPluginManager().callEvent(ask);
        if (ask.isCancelled()) return Optional.empty();

        // A player cannot be in two scenes at once.
        for (final Player p : viewers) {
            final Run old = byViewer.get(p.getUniqueId());
            if (old != null) old.leave(p, CutsceneEndEvent.Cause.STOPPED);
        }

        final Run run = new Run(plugin, this, scene, world, at, preview, allowed);
        // If the run refuses to start, nothing is registered, but viewers pulled out of old runs
        // above stay out.
        if (!run.start(viewers)) return Optional.empty();

        runs.add(run);
        // Uses the run's own viewer list, not the input, so only viewers the run accepted are
        // mapped to it.
        for (final Player p : run.viewers()) byViewer.put(p.getUniqueId(), run);
        return Optional.of(run);
    }

    void forget(final Player p) { byViewer.remove(p.getUniqueId()); }

    void ended(final Run run) {
        runs.remove(run);
        // Removes by identity and only entries still pointing at this run, so a viewer who already
        // moved to a newer run keeps that mapping.
        byViewer.values().removeIf(r -> r == run);
    }

    public void stopAll() {
        // The loop walks a copy, so runs removed from the list as they end (ended does this) don't
        // change what it visits.
        for (final Run r : List.copyOf(runs)) r.end(CutsceneEndEvent.Cause.STOPPED);
    }

    public boolean stop(final Player p) {
        final Run r = byViewer.get(p.getUniqueId());
        if (r == null) return false;
        r.leave(p, CutsceneEndEvent.Cause.STOPPED);
        return true;
    }

    public boolean skip(final Player p) {
        final Run r = byViewer.get(p.getUniqueId());
        if (r == null) return false;
        return r.requestSkip(p);
    }

    // -----------------------------------------------------------
    // Hooks: pick the listeners that exist, without naming classes that do not.
    // -----------------------------------------------------------

    @SuppressWarnings("unchecked")
    public void register() {
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Paper's stop-spectating event is hooked only when the server has it,
        // so the class is looked up by name instead of imported.
        try {
            // A class of that name that is not an Event fails the cast and is treated like a
            // missing class.
            final Class<? extends Event> stop = (Class<? extends Event>)
                    Class.forName("com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent");
            final EventExecutor executor = (listener, event) -> {
                // The executor can be handed events that are not the looked-up type, so it checks
                // before casting.
                if (!stop.isInstance(event) || !(event instanceof Cancellable c)) return;
                final Player p = ((PlayerEvent) event).getPlayer();
                final Run r = byViewer.get(p.getUniqueId());
                // Stopping spectating is blocked for viewers, except while their run is switching.
                if (r != null && !r.switching) c.setCancelled(true);
            };
            Bukkit.getPluginManager().registerEvent(stop, this, EventPriority.NORMAL, executor, plugin, false);
        } catch (final ClassNotFoundException | ClassCastException expected) {
            // A server without it.
        }
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
    }

    // -----------------------------------------------------------
    // Jump offers clicked in dialogs.
    // -----------------------------------------------------------

    /** The last jump marker each player clicked in a dialog, with when it was clicked. */
    private final Map<UUID, Offered> offered = new ConcurrentHashMap<>();

    /** How long a clicked offer stays valid. */
    private static final long OFFER_MS = 5_000;

    private record Offered(String marker, long at) {}

    /** Records the marker of a "jump" to this plugin's command clicked in a dialog. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDialogClick(final DialogClickEvent event) {
        for (final String command : clickedCommands(event)) {
            final String[] words = command.trim().split("\\s+");
            // Only an exact "<label> jump <marker>" counts; with several commands, the last
            // matching one overwrites earlier offers.
            if (words.length == 3 && "jump".equalsIgnoreCase(words[1]) && isOurCommand(words[0])) {
                offered.put(event.getPlayer().getUniqueId(), new Offered(words[2], System.currentTimeMillis()));
            }
        }
    }

    /**
     * The commands behind a click. A {@code run} command is expanded into the
     * dialog's console commands of that name, one per line, without a leading slash.
     */
    private List<String> clickedCommands(final DialogClickEvent event) {
        final String[] words = event.command().trim().split("\\s+");
        // Expands only "<label> run <name>" when the dialog has console commands under that name;
        // otherwise the click's own command is used.
        if (words.length == 3 && "run".equalsIgnoreCase(words[1])) {
            final String several = plugin.engine().dialogs().info(event.dialog())
                    .map(info -> info.consoleCommands().get(words[2]))
                    .orElse(null);
            if (several != null) {
                final List<String> out = new java.util.ArrayList<>();
                for (final String line : several.split("\n")) {
                    out.add(line.startsWith("/") ? line.substring(1) : line);
                }
                return out;
            }
        }
        return List.of(event.command());
    }

    /** Whether a label, with or without a namespace prefix, names the cutscene command or one of its aliases. */
    private boolean isOurCommand(final String label) {
        String name = label.toLowerCase(java.util.Locale.ROOT);
        final int colon = name.indexOf(':');
        // Keeps the text after the first colon, so "plugin:cutscene" is compared as "cutscene".
        if (colon >= 0) name = name.substring(colon + 1);
        final org.bukkit.command.PluginCommand ours = plugin.getCommand("cutscene");
        // Without a registered cutscene command, no label matches.
        if (ours == null) return false;
        if (name.equalsIgnoreCase(ours.getName())) return true;
        for (final String alias : ours.getAliases()) {
            if (name.equalsIgnoreCase(alias)) return true;
        }
        return false;
    }

    /**
     * Whether an offer for this marker was clicked in the past few seconds.
     * Consumes the record either way, so one offer is good for one scene.
     */
    public boolean takeOffer(final Player p, final String marker) {
        // The offer is removed before it is checked, so a wrong marker or a stale click also uses
        // it up.
        final Offered o = offered.remove(p.getUniqueId());
        return o != null && o.marker().equalsIgnoreCase(marker)
                && System.currentTimeMillis() - o.at() < OFFER_MS;
    }

    // -----------------------------------------------------------
    // Players leaving and joining.
    // -----------------------------------------------------------

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        // A pending offer does not survive a quit.
        offered.remove(event.getPlayer().getUniqueId());
        final Run r = byViewer.get(event.getPlayer().getUniqueId());
        if (r != null) r.leave(event.getPlayer(), CutsceneEndEvent.Cause.QUIT);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        final Player p = event.getPlayer();

        for (final Run r : this.runs) r.hideFromNewcomer(p);

        final Stranded.State state = plugin.stranded().read(p.getUniqueId());
        if (state == null) return;

        // A player left stranded by an earlier run gets their state back a
        // little later, unless they are in a scene by then.
        Tasks.onLater(plugin, p, () -> {
            // A player who is in a scene by now keeps the stranded record untouched, so a later
            // join can restore it.
            if (!p.isOnline() || byViewer.containsKey(p.getUniqueId())) return;
            // State is restored before the move, and the record is forgotten only after both.
            Stranded.restore(p, state);
            final Location back = Stranded.location(state);
            if (back != null) Stage.move(p, back);
            plugin.stranded().forget(p.getUniqueId());
            plugin.messages().send(p, "stranded-restored");
        }, 2L);
    }

    // -----------------------------------------------------------
    // Keeping viewers in place mid-scene.
    // -----------------------------------------------------------

    /** Keeps a viewer from leaving the camera by a spectate teleport unless the run itself is switching. */
    @EventHandler(ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event) {
        // Only spectate teleports are blocked; other causes go through.
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.SPECTATE) return;
        final Run r = byViewer.get(event.getPlayer().getUniqueId());
        if (r != null && !r.switching) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCombust(final EntityCombustEvent event) {
        // Stage entities never burn, whether or not a run is playing.
        if (Stage.isOurs(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onGameMode(final PlayerGameModeChangeEvent event) {
        final Run r = byViewer.get(event.getPlayer().getUniqueId());
        if (r == null || r.switching) return;
        // While a run is not switching, a viewer may still change into spectator, but never into
        // any other mode.
        if (event.getNewGameMode() != GameMode.SPECTATOR) event.setCancelled(true);
    }
}
