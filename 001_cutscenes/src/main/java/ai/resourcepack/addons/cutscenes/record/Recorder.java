/*
 * Records a player's movement tick by tick and writes it into a scene as an actor or camera path.
 * Each player has at most one `Take` in the `takes` map, keyed by UUID. `start` registers the take
 * with a per-tick timer, and `tick` first counts down, then samples the player's location.
 * `onSwing` logs arm swings alongside the samples. `finish` removes the take, parses a fresh copy
 * of the stored scene, lets `write` splice in keys and clips, then saves it, prepares skins and
 * rebuilds triggers.
 */
package ai.resourcepack.addons.cutscenes.record;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.libs.common.scheduler.Tasks;
import ai.resourcepack.addons.cutscenes.scene.Scenes;
import ai.resourcepack.addons.cutscenes.text.Text;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.api.ContentId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Captures a builder walking through a scene and writes the walk into an actor or camera path.
 * One take at a time per player; a three-second countdown runs before recording starts.
 */
public final class Recorder implements Listener {

  /** Ticks of countdown before recording starts. */
  private static final int COUNTDOWN = 60;

  /** Ten minutes; no take or scene runs past this tick. */
  private static final int MAX_TICKS = 12_000;

  /** What a take writes into, chosen when it starts. */
  public record Target(String actor, String camera, boolean create) {}

  private final CutscenesPlugin plugin;

  /**
   * Mutable state of one take. The scene tick of a sample is `from + age`, so a take started at
   * `from` 100 writes its first sample at tick 100.
   */
  private static final class Take {
    final Player player;
    final String scene;
    final Target target;
    final int from;
    final int limit;
    final List<Takes.Sample> samples = new ArrayList<>();
    final List<Integer> swings = new ArrayList<>();
    /**
     * Negative during the countdown. Ticks -60 to -1 only count down; sampling starts at age 0.
     */
    int age = -COUNTDOWN;
    Tasks.Handle timer;

    Take(Player player, String scene, Target target, int from, int limit) {
      this.player = player; this.scene = scene; this.target = target;
      this.from = from; this.limit = limit;
    }
  }

  /**
   * Shared by the timer, the event handlers and the commands. `tick` compares its own take against
   * this entry by identity to notice that it was replaced or stopped.
   */
  private final Map<UUID, Take> takes = new ConcurrentHashMap<>();

  public Recorder(CutscenesPlugin plugin) { this.plugin = plugin; }

  public boolean recording(Player p) { return takes.containsKey(p.getUniqueId()); }

  /** Starts a countdown; the take begins once it reaches zero. */
  public void start(Player p, Scenes.Entry entry, Target target, int from, int limit) {
    // Cancels any earlier take's timer before the new one replaces it in the map.
    stopQuietly(p);
    // `from` is floored at 0 and `limit` clamped to 20..12000 ticks, so a limit of 5 becomes 20
    // and 20000 becomes 12000.
    Take take = new Take(p, entry.scene().id, target, Math.max(0, from),
        Math.max(20, Math.min(MAX_TICKS, limit)));
    takes.put(p.getUniqueId(), take);
    take.timer = Tasks.onTimer(plugin, p, () -> tick(take), 1L, 1L);
    // Integer seconds, so a limit of 30 ticks is announced as 1.
    plugin.messages().send(p, "record-ready", "scene", take.scene,
        "seconds", String.valueOf(take.limit / 20));
  }

  private void tick(Take take) {
    Player p = take.player;
    // A timer whose take is no longer the current one cancels itself instead of sampling.
    if (!p.isOnline() || takes.get(p.getUniqueId()) != take) {
      if (take.timer != null) take.timer.cancel();
      return;
    }
    if (take.age < 0) {
      // Fires at ages -60, -40 and -20, showing 3, 2 and 1.
      if (take.age % 20 == 0) {
        p.sendTitle("§e" + (-take.age / 20), Text.legacy(plugin.messages().component("record-countdown")), 0, 25, 0);
      }
      take.age++;
      // Returns without sampling, so the first sample is taken on the next tick with age 0.
      if (take.age == 0) p.sendTitle("§c●", Text.legacy(plugin.messages().component("record-rolling")), 0, 15, 10);
      return;
    }

    // Cameras follow the eye position; actors follow the feet.
    Location l = take.target.camera() != null ? p.getEyeLocation() : p.getLocation();
    take.samples.add(new Takes.Sample(take.from + take.age, l.getX(), l.getY(), l.getZ(),
        l.getYaw(), l.getPitch(), p.isSneaking(), held(p)));
    if (take.age % 20 == 0) {
      Text.actionBar(p, plugin.messages().component("record-rec",
          "seconds", String.valueOf(take.age / 20), "limit", String.valueOf(take.limit / 20)));
    }
    take.age++;
    // Stops at the take limit or at the scene cap, whichever comes first. For example, `from`
    // 11990 with limit 600 stops after 10 samples.
    if (take.age >= take.limit || take.from + take.age >= MAX_TICKS) finish(p);
  }

  private String held(Player p) {
    ItemStack stack = p.getInventory().getItemInMainHand();
    // An empty hand is recorded as null.
    if (stack == null || stack.getType().isAir()) return null;
    Optional<ContentId> id = plugin.engine().items().idOf(stack);
    // Prefers the engine's content id and falls back to the vanilla material key.
    return id.map(ContentId::toString).orElse(stack.getType().getKey().toString());
  }

  /**
   * Runs last and skips cancelled events, so only swings that went through are logged.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onSwing(PlayerAnimationEvent event) {
    if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
    Take take = takes.get(event.getPlayer().getUniqueId());
    // Swings during the countdown are ignored.
    if (take == null || take.age < 0) return;
    take.swings.add(take.from + take.age);
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) { stopQuietly(event.getPlayer()); }

  /** Ends a take and writes it into the scene. */
  public boolean finish(Player p) {
    // Removing first makes any later `tick` of this take see a stale entry and stop.
    Take take = takes.remove(p.getUniqueId());
    if (take == null) return false;
    if (take.timer != null) take.timer.cancel();
    // A path needs at least a first and a last sample. The take is still consumed, so this returns
    // true.
    if (take.samples.size() < 2) {
      plugin.messages().send(p, "record-too-short");
      return true;
    }

    Optional<Scenes.Entry> entry = plugin.scenes().get(take.scene);
    if (entry.isEmpty()) {
      plugin.messages().send(p, "no-such-scene", "scene", take.scene);
      return true;
    }

    // Works on a freshly parsed copy of the stored JSON; nothing changes on disk unless `save`
    // runs below.
    SceneWire.Scene scene = Scenes.GSON.fromJson(entry.get().json(), SceneWire.Scene.class);
    String into;
    try {
      into = write(scene, take);
    } catch (IllegalStateException e) {
      plugin.messages().send(p, "record-failed", "reason", e.getMessage());
      return true;
    }

    try {
      Scenes.Entry saved = plugin.scenes().save(scene);
      plugin.skins().prepare(saved.scene());
      plugin.triggers().rebuild();
    } catch (IOException e) {
      plugin.messages().send(p, "write-failed", "reason", String.valueOf(e.getMessage()));
      return true;
    }

    // Shown in seconds with one decimal, so tick 130 prints "6.5".
    int end = take.samples.get(take.samples.size() - 1).t();
    plugin.messages().send(p, "record-saved", "scene", take.scene, "into", into,
        "from", String.format(Locale.ROOT, "%.1f", take.from / 20.0),
        "to", String.format(Locale.ROOT, "%.1f", end / 20.0));
    return true;
  }

  /**
   * Discards a take without saving or messaging. Returns whether one existed.
   */
  public boolean stopQuietly(Player p) {
    Take take = takes.remove(p.getUniqueId());
    if (take == null) return false;
    if (take.timer != null) take.timer.cancel();
    return true;
  }

  public void shutdown() {
    // Cancels timers from a snapshot of the values, then empties the map.
    for (Take t : List.copyOf(takes.values())) if (t.timer != null) t.timer.cancel();
    takes.clear();
  }

  /** Splices the take into the chosen track. Returns what it wrote to, for the message. */
  String write(SceneWire.Scene scene, Take take) {
    // Keys are stored relative to the scene area's minimum corner.
    int[] o = scene.area.min;
    List<SceneWire.Key> keys = Takes.thin(take.samples, o);
    int start = take.samples.get(0).t();
    int end = take.samples.get(take.samples.size() - 1).t();
    // Grows the scene past the take. An end of 500 in a 400-tick scene gives a length of 520,
    // capped at 12000.
    if (end >= scene.length) scene.length = Math.min(MAX_TICKS, end + 20);

    // A camera target takes precedence over the actor name.
    if (take.target.camera() != null) {
      SceneWire.Camera cam = camera(scene, take.target.camera());
      if (cam == null) {
        if (!take.target.create()) throw new IllegalStateException("there is no camera called " + take.target.camera());
        cam = new SceneWire.Camera();
        cam.id = take.target.camera();
        cam.name = "Recorded camera";
        cam.path = new ArrayList<>();
        if (scene.cameras == null) scene.cameras = new ArrayList<>();
        scene.cameras.add(cam);
      }
      // Smoothing is turned off so the dense linear keys are followed as recorded.
      cam.smooth = false;
      cam.path = Takes.splice(cam.path, keys, start, end);
      return "camera " + cam.id;
    }

    SceneWire.Actor actor = actor(scene, take.target.actor());
    if (actor == null) {
      if (!take.target.create()) throw new IllegalStateException("there is no actor called " + take.target.actor());
      // A new cast member wears the skin of the builder who walked them.
      actor = new SceneWire.Actor();
      actor.id = take.target.actor();
      actor.name = take.player.getName();
      actor.kind = "npc";
      actor.skin = new SceneWire.Skin();
      actor.skin.player = take.player.getName();
      actor.audience = "viewers";
      actor.path = new ArrayList<>();
      actor.clips = new ArrayList<>();
      actor.strideMatch = true;
      if (scene.actors == null) scene.actors = new ArrayList<>();
      scene.actors.add(actor);
    }
    actor.smooth = false;
    actor.facePath = false;
    actor.path = Takes.splice(actor.path, keys, start, end);

    // Overwrite only what the builder demonstrated: sneaking, swinging, the held item.
    // Other clips, and any clip outside the take, survive.
    if (actor.clips == null) actor.clips = new ArrayList<>();
    // Player-like actors get emotes and head looks instead of plain swing clips.
    boolean figure = "npc".equals(actor.kind) || "viewer".equals(actor.kind);
    // Within the take window, removes only hold and swing clips and the sneak and attack emotes.
    // Other clips remain, and so do these kinds outside the window.
    actor.clips.removeIf(c -> c != null && c.t >= start && c.t <= end &&
        ("hold".equals(c.kind) || "swing".equals(c.kind)
            || ("emote".equals(c.kind) && ("cutscenes_sneak".equals(c.id) || "cutscenes_attack".equals(c.id)))));

    // Tracks the start tick of the current sneak run, or -1 when the player is not sneaking. A run
    // closes on the first sample without sneaking.
    int sneakFrom = -1;
    for (Takes.Sample s : take.samples) {
      if (s.sneaking() && sneakFrom < 0) sneakFrom = s.t();
      if (!s.sneaking() && sneakFrom >= 0) {
        if (figure) actor.clips.add(sneak(sneakFrom, s.t() - sneakFrom));
        sneakFrom = -1;
      }
    }
    // A run still open at the end includes the last tick, so a sneak from 100 to end 150 lasts 51
    // ticks.
    if (sneakFrom >= 0 && figure) actor.clips.add(sneak(sneakFrom, end - sneakFrom + 1));

    // Collapse swings closer than six ticks to the last kept one.
    int lastSwing = -100;
    // Swings under six ticks after the last kept one are dropped: 10, 13, 17 keeps 10 and 17. The
    // -100 start always keeps the first swing.
    for (int t : take.swings) {
      if (t - lastSwing < 6) continue;
      lastSwing = t;
      SceneWire.Clip c = new SceneWire.Clip();
      c.t = t;
      // Figures swing through the attack emote.
      if (figure) { c.kind = "emote"; c.id = "cutscenes_attack"; c.blend = 2; }
      else c.kind = "swing";
      actor.clips.add(c);
    }

    // This sentinel matches no held value, including the empty string, so the first sample always
    // emits a hold clip. An empty hand becomes a clip with a null id.
    String was = "\0";
    for (Takes.Sample s : take.samples) {
      String now = s.held() == null ? "" : s.held();
      if (!now.equals(was)) {
        SceneWire.Clip c = new SceneWire.Clip();
        c.t = s.t();
        c.kind = "hold";
        c.hand = "main";
        c.id = now.isEmpty() ? null : now;
        actor.clips.add(c);
        was = now;
      }
    }
    // `List.sort` is stable, so clips sharing a tick keep the order they were added in.
    actor.clips.sort((a, b) -> Integer.compare(a.t, b.t));

    if (figure) {
      if (actor.look == null) actor.look = new ArrayList<>();
      actor.look.removeIf(l -> l != null && l.t >= start && l.t <= end);
      float lastPitch = Float.NaN;
      for (Takes.Sample s : take.samples) {
        // Adds a head-look key on the first sample, on the last sample, and whenever pitch moved 6
        // or more degrees from the last kept key. Yaw is set to 0 and pitch clamped to ±60.
        if (Float.isNaN(lastPitch) || Math.abs(s.pitch() - lastPitch) >= 6 || s.t() == end) {
          SceneWire.Look l = new SceneWire.Look();
          l.t = s.t();
          l.yaw = 0f;
          l.pitch = Math.max(-60f, Math.min(60f, s.pitch()));
          actor.look.add(l);
          lastPitch = s.pitch();
        }
      }
      // Level the head off again after the take.
      SceneWire.Look back = new SceneWire.Look();
      // One tick after the take, a key with default fields levels the head. It is capped at the
      // scene's last tick.
      back.t = Math.min(scene.length - 1, end + 1);
      actor.look.add(back);
      actor.look.sort((a, b) -> Integer.compare(a.t, b.t));
    }
    return "actor " + actor.id;
  }

  /**
   * Looping sneak emote lasting at least one tick.
   */
  private static SceneWire.Clip sneak(int t, int length) {
    SceneWire.Clip c = new SceneWire.Clip();
    c.t = t;
    c.kind = "emote";
    c.id = "cutscenes_sneak";
    c.loop = true;
    c.length = Math.max(1, length);
    c.blend = 3;
    return c;
  }

  /**
   * Linear search by id that skips null entries and returns null when there is no match; `camera`
   * below works the same way.
   */
  private static SceneWire.Actor actor(SceneWire.Scene s, String id) {
    if (s.actors == null) return null;
    for (SceneWire.Actor a : s.actors) if (a != null && id.equals(a.id)) return a;
    return null;
  }

  private static SceneWire.Camera camera(SceneWire.Scene s, String id) {
    if (s.cameras == null) return null;
    for (SceneWire.Camera c : s.cameras) if (c != null && id.equals(c.id)) return c;
    return null;
  }
}
