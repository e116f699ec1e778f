package ai.resourcepack.addons.cutscenes.trigger;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.libs.common.scheduler.Tasks;
import ai.resourcepack.addons.cutscenes.play.Anchor;
import ai.resourcepack.addons.cutscenes.scene.Scenes;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.api.ContentId;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.EventExecutor;

/**
 * The engine that decides when a scene should start itself.
 *
 * <p>The armed triggers are built from the live scenes on each rebuild. Every firing passes
 * through one gate — permission / run in progress / once-ever / cooldown — and is only recorded
 * when [Runs.play] reports that the scene actually started.</p>
 */
public final class Triggers implements Listener {

    public Triggers(CutscenesPlugin plugin) {
        this.plugin = plugin;
        this.seenFile = new File(plugin.getDataFolder(), "data/seen.yml");
        this.cooldownFile = new File(plugin.getDataFolder(), "data/cooldowns.yml");
        // Records are loaded once, here. A missing file leaves them empty.
        loadSeen();
        loadCooldowns();
    }

    /** Rebuild the armed set from the live scenes. */
    public void rebuild() {
        Map<Kind, List<Armed>> next = new EnumMap<>(Kind.class);
        for (Kind k : Kind.values()) next.put(k, new ArrayList<>());

        for (Scenes.Entry entry : plugin.scenes().all()) {
            SceneWire.Scene s = entry.scene();
            if (s.settings == null || s.settings.triggers == null) continue;
            // i counts every entry, null and unknown ones too, so a trigger's key depends only on
            // its place in the list.
            int i = 0;
            for (SceneWire.Trigger t : s.settings.triggers) {
                if (t == null || t.kind == null) { i++; continue; }
                Kind k;
                try { k = Kind.valueOf(t.kind.toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException e) { k = null; }
                // Region and block triggers are armed only with both box corners. Other kinds
                // ignore the region.
                boolean boxed = k == Kind.REGION || k == Kind.BLOCK;
                if (k != null && (!boxed || (t.region != null && t.region.min != null && t.region.max != null))) {
                    next.get(k).add(new Armed(s, t, i));
                }
                i++;
            }
        }
        // The volatile field is replaced in one write, so a handler sees either the old map or the
        // new one, never a half-built one.
        this.armed = next;
        // Runs after the new set is in place. With MythicMobs absent, the warning is logged on
        // every rebuild while a mythic trigger exists, since no listener is kept.
        registerMythic(!next.get(Kind.MYTHIC).isEmpty());
    }

    /** The plugin. */
    private final CutscenesPlugin plugin;

    /**
     * The mythic-spawn subscription, while a scene has a MythicMobs trigger.
     * It names MythicMobs' event by string, so it is only ever created when MythicMobs is here —
     * and only when a scene actually needs it.
     */
    private Listener mythicListener;

    /** Where "once" records sit. */
    private final File seenFile;

    /** Where cool-downs sit. */
    private final File cooldownFile;

    /** A trigger with where it lives. */
    private record Armed(SceneWire.Scene scene, SceneWire.Trigger trigger, int index) {
        /**
         * A key is "scene id#position in the triggers list", counting from 0. Records follow the
         * position, so reordering a scene's triggers moves seen and cool-down records onto
         * whichever trigger now sits there.
         */
        String key() { return scene.id + "#" + index; }
    }

    /** What each player has already watched, by trigger key. */
    private final Map<UUID, Set<String>> seen = new ConcurrentHashMap<>();

    /** When each player last saw each trigger, epoch millis. */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();

    /** Who was inside each region trigger last we looked, so entering is noticed once. */
    private final Map<UUID, Set<String>> inside = new ConcurrentHashMap<>();

    /** Triggers already warned about, so a misconfiguration warns once, not on every move. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /** The armed set, by kind. Replaced whole on rebuild. */
    private volatile Map<Kind, List<Armed>> armed = new EnumMap<>(Kind.class);

    /** The newest unwritten image of each data file, by path. */
    private final Map<String, AtomicReference<String>> unwritten = new ConcurrentHashMap<>();

    // -------------------------------------------------------------------------------------------
    // Firing.

    /** The kinds a [Trigger] can be. */
    enum Kind { REGION, JOIN, ENTITY, BLOCK, WORLD, RESPAWN, ADVANCEMENT, ITEM, NPC, MYTHIC }

    /**
     * Before the first rebuild the map is empty, so every kind reads as having no triggers.
     */
    private List<Armed> armed(Kind k) {
        List<Armed> l = armed.get(k);
        return l == null ? List.of() : l;
    }

    /** Start a trigger's scene for [p], or for everyone near them. */
    private void fire(Armed a, Player p, Location target) {
        List<Player> viewers = new ArrayList<>();
        // The initiating player is gated first. If they are refused, no one nearby watches either.
        if (!allowed(a, p)) return;
        viewers.add(p);

        SceneWire.Trigger t = a.trigger();
        if ("nearby".equals(t.who)) {
            // Radius in blocks, default 8, compared squared, so 8 gives 64.
            double r = t.radius != null && t.radius > 0 ? t.radius : 8;
            for (Player o : p.getWorld().getPlayers()) {
                if (o.equals(p)) continue;
                if (o.getLocation().distanceSquared(p.getLocation()) > r * r) continue;
                if (allowed(a, o)) viewers.add(o);
            }
        }
        play(a, viewers, where(a, p.getLocation(), target));
    }

    /** The gate: nothing starts unless every condition holds, for every viewer. */
    private boolean allowed(Armed a, Player p) {
        SceneWire.Trigger t = a.trigger();
        if (t.permission != null && !t.permission.isBlank() && !p.hasPermission(t.permission)) return false;
        if (plugin.runs().runOf(p).isPresent()) return false;
        if (t.once && seen(p.getUniqueId()).contains(a.key())) return false;
        // The cool-down is in seconds: 30 means 30000 ms must pass since the last recorded start.
        if (t.cooldown != null && t.cooldown > 0) {
            Long last = cooldowns.getOrDefault(p.getUniqueId(), Map.of()).get(a.key());
            if (last != null && System.currentTimeMillis() - last < t.cooldown * 1000L) return false;
        }
        return true;
    }

    /**
     * Where the scene plays, or [null] to play it in its own area — and say why, once, when the
     * trigger asks to move it but the scene has no anchor to be moved by.
     */
    private Location where(Armed a, Location player, Location target) {
        String at = a.trigger().at;
        // Null plays the scene in its own area. Any value other than "home" and "target" plays it
        // at the player.
        if (at == null || at.equals("home")) return null;
        if (!Anchor.portable(a.scene())) {
            // warned is never cleared, so each trigger key warns once for the plugin's lifetime,
            // rebuilds included.
            if (warned.add(a.key())) {
                plugin.getLogger().warning("Scene " + a.scene().id + "'s trigger " + (a.index() + 1) + ""
                        + " plays it at the " + at + ", but the scene has no anchor. It plays in its own"
                        + " area until it has one.");
            }
            return null;
        }
        // "target" falls back to the player's location when the event gave no target.
        Location l = at.equals("target") && target != null ? target : player;
        // A copy, so later changes to the source location do not move where the scene plays.
        return l == null ? null : l.clone();
    }

    /** Start the scene for its viewers, then record and start every cool-down. */
    private void play(Armed a, List<Player> viewers, Location at) {
        if (viewers.isEmpty()) return;
        SceneWire.Trigger t = a.trigger();
        boolean ok = at == null
                ? plugin.runs().play(a.scene().id, viewers).isPresent()
                : plugin.runs().play(a.scene().id, viewers, at).isPresent();
        // Nothing is recorded when the scene did not start, so a refused start costs no "once" and
        // no cool-down.
        if (!ok) return;

        if (t.once) {
            for (Player v : viewers) seen(v.getUniqueId()).add(a.key());
            saveSeen();
        }
        if (t.cooldown != null && t.cooldown > 0) {
            // One timestamp for every viewer, so their cool-downs end together.
            long now = System.currentTimeMillis();
            for (Player v : viewers) {
                cooldowns.computeIfAbsent(v.getUniqueId(), k -> new ConcurrentHashMap<>()).put(a.key(), now);
            }
            saveCooldowns();
        }
    }

    private Set<String> seen(UUID id) {
        return seen.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
    }

    /** Where "block" plays from: on top of the clicked block, so home is standing on something. */
    private static Location onTop(Block b, Player p) {
        // Adds 0.5 to centre on the block and 1 to stand on its top face: block (10, 64, -3) gives
        // (10.5, 65, -2.5).
        Location l = b.getLocation().add(0.5, 1, 0.5);
        l.setYaw(p.getLocation().getYaw());
        return l;
    }

    // -------------------------------------------------------------------------------------------
    // Region.

    /** Whether [to] is inside the scene-relative box. */
    private static boolean inBox(SceneWire.Scene s, SceneWire.Box b, Location to) {
        if (to.getWorld() == null || !to.getWorld().getName().equals(s.area.world)) return false;
        // The box is relative to the scene area's min corner: area min (100, 60, 200) and a player
        // at (103.2, 61, 205) give (3.2, 1, 5).
        double x = to.getX() - s.area.min[0];
        double y = to.getY() - s.area.min[1];
        double z = to.getZ() - s.area.min[2];
        // Each axis takes the min and max of the two corners, so corners may be given in either
        // order. Edges count as inside.
        return x >= Math.min(b.min[0], b.max[0]) && x <= Math.max(b.min[0], b.max[0])
                && y >= Math.min(b.min[1], b.max[1]) && y <= Math.max(b.min[1], b.max[1])
                && z >= Math.min(b.min[2], b.max[2]) && z <= Math.max(b.min[2], b.max[2]);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        if (to == null) return;
        Location from = event.getFrom();
        // Moves within the same block (head turns included) cannot cross a border.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ() && from.getWorld() == to.getWorld()) return;
        check(event.getPlayer(), to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Check the teleport's destination a tick after it has happened.
        if (event.getTo() == null || plugin.runs().runOf(event.getPlayer()).isPresent()) return;
        Player p = event.getPlayer();
        // Copied now, since the destination is read a tick later.
        Location to = event.getTo().clone();
        Tasks.onLater(plugin, p, () -> check(p, to), 1L);
    }

    private void check(Player p, Location to) {
        List<Armed> list = armed(Kind.REGION);
        if (list.isEmpty()) return;
        // During a run nothing is updated, so the inside set keeps what it held before the run
        // began.
        if (plugin.runs().runOf(p).isPresent()) return;

        Set<String> was = inside.computeIfAbsent(p.getUniqueId(), k -> new HashSet<>());
        for (Armed a : list) {
            boolean in = inBox(a.scene(), a.trigger().region, to);
            // The key is added before the gate is asked, so an entry the gate refuses is not
            // retried until the player steps out and back in.
            if (in && was.add(a.key())) {
                // Entering. Leaving is forgotten, so walking back in later is a second entrance.
                fire(a, p, to);
            } else if (!in) {
                was.remove(a.key());
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Player-shaped events.

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        if (armed(Kind.JOIN).isEmpty()) return;
        // Start two seconds after the join.
        Tasks.onLater(plugin, p, () -> {
            // 40 ticks at 20 ticks a second is the two-second delay. A player who left meanwhile
            // is skipped.
            if (!p.isOnline()) return;
            // The armed set is read again when the task runs, so a rebuild during the delay is
            // respected.
            for (Armed a : armed(Kind.JOIN)) {
                // Stops at the first run in progress, so once one trigger starts a scene the rest
                // are not tried.
                if (plugin.runs().runOf(p).isPresent()) return;
                fire(a, p, p.getLocation());
            }
        }, 40L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        Player p = event.getPlayer();
        List<Armed> list = armed(Kind.WORLD);
        // The list is taken now, not when the task runs.
        if (list.isEmpty() || plugin.runs().runOf(p).isPresent()) return;
        String world = p.getWorld().getName();
        // Matches the world arrived in; a trigger with no value means the scene's own world.
        Tasks.onLater(plugin, p, () -> {
            // Skipped when, a second later, the player is already in another world.
            if (!p.isOnline() || !p.getWorld().getName().equals(world)) return;
            for (Armed a : list) {
                String want = (a.trigger().value != null && !a.trigger().value.isBlank())
                        ? a.trigger().value : a.scene().area.world;
                // Only the first matching trigger is tried, whether or not its gate lets it
                // through.
                if (same(want, world)) { fire(a, p, p.getLocation()); return; }
            }
        }, 20L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player p = event.getPlayer();
        List<Armed> list = armed(Kind.RESPAWN);
        if (list.isEmpty()) return;
        Tasks.onLater(plugin, p, () -> {
            // A player who died again within the second is skipped.
            if (!p.isOnline() || p.isDead()) return;
            for (Armed a : list) {
                if (plugin.runs().runOf(p).isPresent()) return;
                fire(a, p, p.getLocation());
            }
        }, 20L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        List<Armed> list = armed(Kind.ADVANCEMENT);
        if (list.isEmpty()) return;
        String key = event.getAdvancement().getKey().toString();
        for (Armed a : list) {
            // Advancement keys are "namespace:path" in lower case, so "story/mine_stone" becomes
            // "minecraft:story/mine_stone" before comparing.
            String want = a.trigger().value == null ? "" : a.trigger().value.trim().toLowerCase(Locale.ROOT);
            // A bare name is a vanilla one.
            if (!want.contains(":")) want = "minecraft:" + want;
            if (want.equals(key)) {
                Player p = event.getPlayer();
                // Start half a second later.
                Tasks.onLater(plugin, p, () -> { if (p.isOnline()) fire(a, p, p.getLocation()); }, 10L);
                // Only the first matching trigger is scheduled.
                return;
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Interaction.

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // The event fires once per hand. Only the main hand counts, so one click triggers once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Entity e = event.getRightClicked();
        Player p = event.getPlayer();
        Location target = e.getLocation();

        // Entities tagged "cutscene:<scene id>"; skipped when the click was cancelled.
        for (String tag : event.isCancelled() ? Set.<String>of() : e.getScoreboardTags()) {
            if (!tag.startsWith("cutscene:")) continue;
            // The scene id after the prefix must match exactly, case included.
            String id = tag.substring("cutscene:".length());
            for (Armed a : armed(Kind.ENTITY)) {
                if (a.scene().id.equals(id)) {
                    fire(a, p, target);
                    return;
                }
            }
        }

        // NPCs, by Citizens id or name when Citizens is here, else by the entity's name.
        List<Armed> npcs = armed(Kind.NPC);
        // Only entities with "NPC" metadata are considered. This part runs even for a cancelled
        // click.
        if (npcs.isEmpty() || !e.hasMetadata("NPC")) return;
        String[] npc = citizens(e);
        for (Armed a : npcs) {
            String want = a.trigger().value;
            if (want == null || want.isBlank()) continue;
            // With Citizens, the value may be the NPC's id or its name. Without it, the entity's
            // name is used. Names compare with colour codes stripped, trimmed and case ignored.
            boolean match = npc != null
                    ? same(want, npc[0]) || same(Text.plainName(want), Text.plainName(npc[1]))
                    : same(Text.plainName(want), Text.plainName(e.getName()));
            if (match) {
                fire(a, p, target);
                return;
            }
        }
    }

    /** When the server has Citizens: that NPC's id and name. Null if this isn't one. */
    private static String[] citizens(Entity e) {
        try {
            // Looked up by name, so the addon runs without Citizens. Any failure reads as "not a
            // Citizens NPC".
            Class<?> api = Class.forName("net.citizensnpcs.api.CitizensAPI");
            Object registry = api.getMethod("getNPCRegistry").invoke(null);
            Object npc = registry.getClass().getMethod("getNPC", Entity.class).invoke(registry, e);
            if (npc == null) return null;
            Object id = npc.getClass().getMethod("getId").invoke(npc);
            Object name = npc.getClass().getMethod("getName").invoke(npc);
            return new String[] { String.valueOf(id), String.valueOf(name) };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return null;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        Action action = event.getAction();
        // Air clicks are kept for item triggers. Only block clicks can match a block trigger.
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;
        Player p = event.getPlayer();

        // The block that was clicked.
        Block clicked = event.getClickedBlock();
        // A denied block use skips block triggers but still lets an item trigger through.
        if (action == Action.RIGHT_CLICK_BLOCK && clicked != null
                && event.useInteractedBlock() != Event.Result.DENY) {
            // The block's centre is tested, so a box must contain the middle of the block, not
            // merely touch it.
            Location centre = clicked.getLocation().add(0.5, 0.5, 0.5);
            for (Armed a : armed(Kind.BLOCK)) {
                if (inBox(a.scene(), a.trigger().region, centre)) {
                    fire(a, p, onTop(clicked, p));
                    return;
                }
            }
            // Not a trigger block — the item in the hand may still be one.
        }

        // An item in the hand. Asked only of the scenes that care about items at all.
        List<Armed> items = armed(Kind.ITEM);
        if (items.isEmpty() || event.useItemInHand() == Event.Result.DENY) return;
        ItemStack stack = event.getItem();
        if (stack == null || stack.getType().isAir()) return;
        Optional<ContentId> content = plugin.engine().items().idOf(stack);
        String vanilla = stack.getType().getKey().toString();

        for (Armed a : items) {
            String want = a.trigger().value == null ? "" : a.trigger().value.trim().toLowerCase(Locale.ROOT);
            if (want.isEmpty()) continue;
            // Matches the engine's content id ignoring case, or the vanilla key with or without
            // "minecraft:". Both "compass" and "minecraft:compass" match a compass.
            boolean match = (content.isPresent() && content.get().toString().equalsIgnoreCase(want))
                    || vanilla.equals(want)
                    || vanilla.equals("minecraft:" + want);
            if (match) {
                // A clicked block plays the scene on top of it. An air click plays it at the
                // player.
                fire(a, p, clicked != null ? onTop(clicked, p) : p.getLocation());
                return;
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Mythic.

    /** Turn the mythic-spawn subscription on or off to match whether anything needs it. */
    private void registerMythic(boolean wanted) {
        // Unregisters when no mythic trigger is armed.
        if (!wanted) {
            if (mythicListener != null) { HandlerList.unregisterAll(mythicListener); mythicListener = null; }
            return;
        }
        if (mythicListener != null) return;
        if (Bukkit.getPluginManager().getPlugin("MythicMobs") == null) {
            plugin.getLogger().warning("A scene has a MythicMobs trigger, and MythicMobs is not on this server.");
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Event> type = (Class<? extends Event>)
                    Class.forName("io.lumine.mythic.bukkit.events.MythicMobSpawnEvent");
            // Looked up once here. A MythicMobs lacking either method leaves mythic triggers off
            // with a warning.
            Method mobType = type.getMethod("getMobType");
            Method location = type.getMethod("getLocation");

            Listener l = new Listener() {};
            EventExecutor exec = (listener, event) -> {
                // Only instances of the spawn event type are read.
                if (!type.isInstance(event)) return;
                try {
                    Object mt = mobType.invoke(event);
                    String name = String.valueOf(mt.getClass().getMethod("getInternalName").invoke(mt));
                    // Copied now, since the spawn is handled a tick later.
                    Location at = ((Location) location.invoke(event)).clone();
                    // Handled a tick after the spawn.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> mythicSpawned(name, at), 1L);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // One spawn that can't be read is not worth a broken listener.
                }
            };
            // The last argument makes cancelled spawns ignored.
            Bukkit.getPluginManager().registerEvent(type, l, EventPriority.MONITOR, exec, plugin, true);
            mythicListener = l;
        } catch (ClassNotFoundException | NoSuchMethodException | ClassCastException e) {
            plugin.getLogger().warning("This MythicMobs has no spawn event this addon knows ("
                    + e.getMessage() + "); mythic triggers are off.");
        }
    }

    private void mythicSpawned(String mob, Location at) {
        for (Armed a : armed(Kind.MYTHIC)) {
            if (!same(a.trigger().value, mob)) continue;
            if (at.getWorld() == null) continue;
            // Default radius 24 blocks, compared squared as 576.
            double r = a.trigger().radius != null && a.trigger().radius > 0 ? a.trigger().radius : 24;
            List<Player> viewers = new ArrayList<>();
            Player nearest = null;
            double best = Double.MAX_VALUE;
            for (Player o : at.getWorld().getPlayers()) {
                double d = o.getLocation().distanceSquared(at);
                if (d > r * r) continue;
                // Only players the gate lets through count, so the nearest is the nearest allowed
                // viewer.
                if (!allowed(a, o)) continue;
                viewers.add(o);
                if (d < best) { best = d; nearest = o; }
            }
            // A trigger with no allowed player in range gives way to the next one.
            if (nearest == null) continue;
            // The nearest viewer stands in for the player; the spawn point is the target.
            play(a, viewers, where(a, nearest.getLocation(), at));
            // Only the first trigger that found viewers is played, whether or not the scene
            // started.
            return;
        }
    }

    // -------------------------------------------------------------------------------------------
    // Housekeeping.

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A player who rejoins inside a region counts as entering it. Seen and cool-down records
        // stay.
        inside.remove(event.getPlayer().getUniqueId());
    }

    /** Close the subscription and write the records out. Called on shutdown. */
    public void shutdown() {
        registerMythic(false);
        // Cool-downs are written here on the calling thread, not queued.
        saveCooldownsNow();
        // Any seen records still waiting for their async write are written now as well.
        flush(seenFile);
    }

    private static boolean same(String a, String b) {
        // Null never matches. Surrounding spaces and case are ignored.
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    private void loadSeen() {
        if (!seenFile.isFile()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(seenFile);
        for (String key : y.getKeys(false)) {
            // Keys that are not UUIDs are skipped.
            try { seen(UUID.fromString(key)).addAll(y.getStringList(key)); }
            catch (IllegalArgumentException e) { /* a key that isn't a player is not ours */ }
        }
    }

    private void saveSeen() {
        YamlConfiguration y = new YamlConfiguration();
        for (Map.Entry<UUID, Set<String>> e : seen.entrySet()) {
            // Players with nothing seen are left out of the file.
            if (!e.getValue().isEmpty()) y.set(e.getKey().toString(), new ArrayList<>(e.getValue()));
        }
        write(seenFile, y.saveToString());
    }

    private void loadCooldowns() {
        if (!cooldownFile.isFile()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(cooldownFile);
        for (String key : y.getKeys(false)) {
            ConfigurationSection s = y.getConfigurationSection(key);
            if (s == null) continue;
            try {
                Map<String, Long> m = new ConcurrentHashMap<>();
                // Reverses the comma substitution made in cooldownText.
                for (String trigger : s.getKeys(false)) m.put(trigger.replace(',', '.'), s.getLong(trigger));
                cooldowns.put(UUID.fromString(key), m);
            } catch (IllegalArgumentException e) {
                // Not a player's record.
            }
        }
    }

    /** The cool-down records as the file wants them. */
    private String cooldownText() {
        YamlConfiguration y = new YamlConfiguration();
        for (Map.Entry<UUID, Map<String, Long>> e : cooldowns.entrySet()) {
            // Iterates a copy, so entries that play adds while the text is built do not disturb
            // the loop.
            for (Map.Entry<String, Long> t : new HashMap<>(e.getValue()).entrySet()) {
                // A dot is YAML's path separator, so dots in a trigger key become commas here and
                // are turned back on load: "intro.v2#0" is stored as "intro,v2#0".
                y.set(e.getKey() + "." + t.getKey().replace('.', ','), t.getValue());
            }
        }
        return y.saveToString();
    }

    private void saveCooldowns() {
        write(cooldownFile, cooldownText());
    }

    /** Write the cool-downs now, on the calling thread. */
    private void saveCooldownsNow() {
        unwritten(cooldownFile).set(cooldownText());
        flush(cooldownFile);
    }

    /**
     * Queue the newest text for [f]. Written at once when the plugin is disabled; otherwise one
     * async task writes whatever is newest when it runs.
     */
    private void write(File f, String text) {
        // getAndSet hands back the text still waiting. Null means no flush is pending, so only
        // then is an async task queued. A pending task picks up this newer text when it runs, so
        // ten saves before it runs cause one write.
        boolean idle = unwritten(f).getAndSet(text) == null;
        // A disabled plugin cannot schedule tasks, so the text is written on the calling thread.
        if (!plugin.isEnabled()) flush(f);
        else if (idle) Tasks.async(plugin, () -> flush(f));
    }

    private AtomicReference<String> unwritten(File f) {
        return unwritten.computeIfAbsent(f.getPath(), k -> new AtomicReference<>());
    }

    /** Write the newest version, once. Two workers coming together are one. */
    private void flush(File f) {
        AtomicReference<String> slot = unwritten(f);
        // Locking on the slot keeps two flushes of one file from writing at once. The second finds
        // the slot empty and returns.
        synchronized (slot) {
            String text = slot.getAndSet(null);
            if (text == null) return;
            writeNow(f, text);
        }
    }

    /** To disk, going through a sibling or not at all. */
    private void writeNow(File f, String text) {
        try {
            f.getParentFile().mkdirs();
            // The text goes to a ".part" sibling first and is then moved over the real file. The
            // file on disk is therefore either the whole old version or the whole new one.
            File part = new File(f.getPath() + ".part");
            Files.writeString(part.toPath(), text);
            Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write data/" + f.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Forget what one player has seen, for one scene or every scene.
     *
     * @return the number of records forgotten.
     */
    public int reset(UUID player, String scene) {
        // A player with no seen records has an empty set here, so cool-downs are still cleared.
        Set<String> s = seen.getOrDefault(player, new HashSet<>());
        int before = s.size();
        // The prefix includes "#", so resetting "intro" leaves "intro2#0" alone.
        if (scene == null) s.clear(); else s.removeIf(k -> k.startsWith(scene + "#"));
        saveSeen();

        Map<String, Long> c = cooldowns.get(player);
        if (c != null) {
            if (scene == null) c.clear(); else c.keySet().removeIf(k -> k.startsWith(scene + "#"));
            saveCooldowns();
        }
        // Counts seen records only. Cleared cool-downs are not included.
        return before - s.size();
    }

    /** Name helpers for matching triggers. */
    private static final class Text {
        /** A name as a person reads it: colour codes stripped, trimmed. */
        static String plainName(String s) {
            if (s == null) return "";
            // '&' codes become section-sign codes so both styles are stripped: "&aBob " reads
            // "Bob".
            return ChatColor.stripColor(s.replace('&', '§')).trim();
        }
    }
}
