/*
 * Runs web-editor sessions, at most one per player, keyed by the player's UUID. open builds the
 * request on the main thread and sends it asynchronously; the answer comes back on the global
 * scheduler in opened, which stores the session's id, token, revision and expiry and starts a
 * repeating poll. Each poll reads the status off the main thread, pulls only when the status
 * revision is newer, and hands both to apply, which saves the pulled scene and files and previews
 * when the play revision rises. end marks a session over and cancels its poll; the over flag and
 * the map identity check make later callbacks for that session do nothing.
 */
package ai.resourcepack.addons.cutscenes.edit;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.libs.common.scheduler.Tasks;
import ai.resourcepack.addons.cutscenes.libs.kyori.adventure.text.event.ClickEvent;
import ai.resourcepack.addons.cutscenes.play.Stage;
import ai.resourcepack.addons.cutscenes.scene.Scenes;
import ai.resourcepack.addons.cutscenes.text.Text;
import ai.resourcepack.addons.cutscenes.util.Looks;
import ai.resourcepack.addons.cutscenes.wire.EditWire;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;

/**
 * Web-editor sessions. Opening one sends the editor the scene, a snapshot of its area and the
 * catalogue of what can be placed, and gives the player the link. The session is then polled:
 * a new revision is pulled and saved, a new play revision previews the scene for the opener.
 *
 * <p>The editor's routes: POST {@code <edit.url>/sessions} with an {@link EditWire.Open} answers
 * {@link EditWire.Opened} (or {@link EditWire.Failure}); GET {@code /sessions/<id>} answers
 * {@link EditWire.Status}; GET {@code /sessions/<id>/pull} answers {@link EditWire.Pull}. Both GETs
 * carry the pull token. A session that is gone or past its expiry ends.
 */
public final class EditSessions {

    /** Ticks between status polls. */
    private static final long POLL = 40L;

    private final CutscenesPlugin plugin;
    /**
     * Connecting times out after five seconds; each request also carries its own fifteen-second
     * timeout from request().
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Keyed by opener; callbacks compare the stored Session by identity to notice that a session
     * was replaced or removed.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /**
     * id, token, revision and expires stay null or 0 until opened fills them. busy and over are
     * volatile because worker threads and the timer read and write them. playRevision starts at 0,
     * so the first play revision above 0 triggers a preview.
     */
    private static final class Session {
        final UUID opener;
        final String scene;
        final Set<String> allowedCommands;
        String id, token;
        Instant expires;
        int revision, playRevision;
        volatile boolean busy, over;
        Tasks.Handle poll;

        Session(UUID opener, String scene, Set<String> allowedCommands) {
            this.opener = opener;
            this.scene = scene;
            this.allowedCommands = allowedCommands;
        }
    }

    public EditSessions(CutscenesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Opens the scene in the editor for the player; an earlier session of theirs ends. */
    public void open(Player p, Scenes.Entry entry) {
        // Any earlier session is removed and ended without a message, so its poll stops and its
        // pending callbacks fail the identity or over checks.
        end(sessions.remove(p.getUniqueId()), false);
        String id = entry.scene().id;
        // A preview may run only the commands already in the saved scene, by their raw text.
        Set<String> allowed = new HashSet<>();
        // Collects the exact text of every "command" event in the saved scene; previews receive
        // this set.
        if (entry.scene().events != null) for (SceneWire.SceneEvent e : entry.scene().events)
            if (e != null && "command".equals(e.kind) && e.text != null) allowed.add(e.text);
        Session s = new Session(p.getUniqueId(), id, allowed);
        // The session is stored before the request goes out so opened can recognise it by
        // identity.
        sessions.put(p.getUniqueId(), s);

        // The catalogue and snapshot read the world, so they are built here on the main thread.
        CatalogueBuilder.Built built = CatalogueBuilder.build(plugin);
        // The scene's play counts travel inside the catalogue.
        built.catalogue().stats = plugin.stats().of(id).wire();
        EditWire.Open open = new EditWire.Open();
        open.client = plugin.getName() + " " + plugin.getDescription().getVersion();
        open.kind = "cutscene";
        open.label = entry.scene().name == null ? id : entry.scene().name;
        open.minecraftVersion = Bukkit.getBukkitVersion();
        open.cutscene = new EditWire.Cutscene();
        open.cutscene.id = id;
        // The scene goes as the entry's stored JSON, the snapshot as GSON JSON built below.
        open.cutscene.scene = entry.json();
        open.cutscene.snapshot = Scenes.GSON.toJson(snapshot(entry.scene()));
        open.cutscene.packs = List.of();
        open.cutscene.opener = p.getName();
        plugin.messages().send(p, "edit-opening", "scene", id);

        Tasks.async(plugin, () -> {
            // Skins are downloaded off the main thread.
            CatalogueBuilder.fetchSkins(built);
            // The catalogue is serialised only after fetchSkins so the downloaded skins are
            // included.
            open.cutscene.catalogue = Scenes.GSON.toJson(built.catalogue());
            EditWire.Opened opened;
            String problem;
            try {
                HttpResponse<String> r = http.send(request("/sessions", null)
                        .POST(HttpRequest.BodyPublishers.ofString(Scenes.GSON.toJson(open))).build(),
                        HttpResponse.BodyHandlers.ofString());
                // Only a 2xx answer is parsed as Opened; any other status, or an answer without a
                // url, becomes a problem text through failure().
                opened = r.statusCode() / 100 == 2 ? Scenes.GSON.fromJson(r.body(), EditWire.Opened.class) : null;
                problem = opened == null || opened.url == null ? failure(r) : null;
            } catch (IOException | RuntimeException e) {
                opened = null;
                // A refused connection carries no message, only its kind.
                problem = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and nothing is handed back to the main thread.
                Thread.currentThread().interrupt();
                return;
            }
            EditWire.Opened done = opened;
            String why = problem;
            // The effectively final copies let the lambda carry the outcome to the global
            // scheduler.
            Tasks.global(plugin, () -> opened(p, s, done, why));
        });
    }

    private void opened(Player p, Session s, EditWire.Opened opened, String problem) {
        // Ignores the answer when this session was replaced or removed while the request was in
        // flight.
        if (sessions.get(s.opener) != s) return;
        if (problem != null) {
            // On failure the session leaves the map and no poll is started.
            sessions.remove(s.opener);
            plugin.messages().send(p, "edit-failed", "scene", s.scene, "reason", problem);
            return;
        }
        s.id = opened.id;
        s.token = opened.pullToken;
        s.revision = opened.revision;
        // expires becomes null when the server sends none or an unparsable one; then only leaving,
        // a 404/410, or shutdown ends the session.
        s.expires = instant(opened.expiresAt);
        Text.send(p, plugin.messages().component("edit-link", "scene", s.scene, "url", opened.url)
                .clickEvent(ClickEvent.openUrl(opened.url)));
        // First poll after POLL ticks, then every POLL ticks: two seconds at the usual 20 ticks
        // per second.
        s.poll = Tasks.globalTimer(plugin, () -> poll(s), POLL, POLL);
    }

    private void poll(Session s) {
        Player p = Bukkit.getPlayer(s.opener);
        if (s.over) return;
        // An offline opener or a passed expiry ends the session with a message; when the opener is
        // offline the message has nobody to go to.
        if (p == null || (s.expires != null && Instant.now().isAfter(s.expires))) {
            end(sessions.remove(s.opener), true);
            return;
        }
        // One request in flight per session.
        if (s.busy) return;
        // Set on the timer thread and cleared in the worker's finally, so a slow request makes
        // later ticks skip instead of stacking requests.
        s.busy = true;
        Tasks.async(plugin, () -> {
            try {
                HttpResponse<String> r = get(s, "");
                // 404 or 410 means the editor no longer has the session; it is ended on the global
                // scheduler.
                if (r.statusCode() == 404 || r.statusCode() == 410) {
                    Tasks.global(plugin, () -> end(sessions.remove(s.opener), true));
                    return;
                }
                // Other non-2xx answers are dropped silently and tried again on the next poll.
                if (r.statusCode() / 100 != 2) return;
                EditWire.Status status = Scenes.GSON.fromJson(r.body(), EditWire.Status.class);
                EditWire.Pull pull = null;
                // Pulls only when the server is ahead of the last saved revision. A failed pull
                // leaves pull null, and apply still uses the status for expiry and play revision.
                if (status.revision > s.revision) {
                    HttpResponse<String> pr = get(s, "/pull");
                    if (pr.statusCode() / 100 == 2) pull = Scenes.GSON.fromJson(pr.body(), EditWire.Pull.class);
                }
                EditWire.Pull pulled = pull;
                Tasks.global(plugin, () -> apply(s, status, pulled));
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().fine("Editor poll failed: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                s.busy = false;
            }
        });
    }

    /** On the main thread: saves a pulled revision, then previews a new play revision. */
    private void apply(Session s, EditWire.Status status, EditWire.Pull pull) {
        Player p = Bukkit.getPlayer(s.opener);
        if (s.over || p == null) return;
        // Each status can move the expiry.
        if (status.expiresAt != null) s.expires = instant(status.expiresAt);
        // apply checks the revision again, because a later poll can start before this apply runs
        // and pull the same revision a second time.
        if (pull != null && pull.revision > s.revision && pull.cutscene != null) {
            // The revision advances before the write, so a revision is taken once even when saving
            // it fails.
            s.revision = pull.revision;
            try {
                // Files are written first, with an engine reload only if any was written, then the
                // scene is saved. An IOException from either step skips the rest and the "saved"
                // message.
                if (writeFiles(pull.files)) plugin.engine().reload();
                Scenes.Entry saved = plugin.scenes().save(s.scene, pull.cutscene);
                plugin.skins().prepare(saved.scene());
                plugin.triggers().rebuild();
                plugin.messages().send(p, "edit-saved", "scene", s.scene, "revision", String.valueOf(s.revision));
            } catch (IOException e) {
                plugin.messages().send(p, "write-failed", "reason", String.valueOf(e.getMessage()));
            }
        }
        // A null play revision means no preview is asked for. The preview uses the stored scene,
        // read after any save above.
        if (status.playRevision != null && status.playRevision > s.playRevision) {
            s.playRevision = status.playRevision;
            plugin.scenes().get(s.scene).ifPresent(e -> plugin.runs().preview(p, e.scene(), s.allowedCommands));
        }
    }

    /** Writes the pulled files into the engine's content for this addon. True when any was written. */
    private boolean writeFiles(List<EditWire.File> files) throws IOException {
        // No files means no engine reload.
        if (files == null || files.isEmpty()) return false;
        Path root = plugin.engine().getDataFolder().toPath().resolve("content").resolve("cutscenes").normalize();
        boolean any = false;
        for (EditWire.File f : files) {
            if (f == null || f.path == null || f.content == null) continue;
            // Normalising resolves "..": "a/../../x" ends outside root and fails startsWith, and a
            // path equal to root is refused too. The first refused path throws, and files written
            // before it stay.
            Path to = root.resolve(f.path).normalize();
            // A path may not climb out of the addon's content.
            if (!to.startsWith(root) || to.equals(root)) throw new IOException("a file would land outside the content: " + f.path);
            Files.createDirectories(to.getParent());
            // "base64" in any case decodes the content; any other encoding writes its UTF-8 bytes.
            Files.write(to, "base64".equalsIgnoreCase(f.encoding)
                    ? Base64.getDecoder().decode(f.content) : f.content.getBytes(StandardCharsets.UTF_8));
            any = true;
        }
        return any;
    }

    private HttpResponse<String> get(Session s, String tail) throws IOException, InterruptedException {
        // An empty tail reads the status and "/pull" the pull; both send the pull token as a
        // Bearer header.
        return http.send(request("/sessions/" + s.id + tail, s.token).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String path, String token) {
        String base = plugin.settings().editUrl();
        // A trailing slash is stripped so that "…/" plus "/sessions" does not give a double slash.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("User-Agent", "RPECutscenes");
        if (token != null) b.header("Authorization", "Bearer " + token);
        return b;
    }

    /**
     * Prefers the error field of a JSON body; a body that fails to parse or has no error gives
     * "HTTP <code>".
     */
    private static String failure(HttpResponse<String> r) {
        try {
            EditWire.Failure f = Scenes.GSON.fromJson(r.body(), EditWire.Failure.class);
            if (f != null && f.error != null) return f.error;
        } catch (RuntimeException ignored) {}
        return "HTTP " + r.statusCode();
    }

    /**
     * A null or unparsable time gives null.
     */
    private static Instant instant(String iso) {
        try {
            return iso == null ? null : Instant.parse(iso);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void end(Session s, boolean tell) {
        // Accepts null so callers can pass sessions.remove(...) straight in.
        if (s == null) return;
        // over is set first, so any in-flight poll or apply sees it and stops.
        s.over = true;
        if (s.poll != null) s.poll.cancel();
        Player p = Bukkit.getPlayer(s.opener);
        if (tell && p != null) plugin.messages().send(p, "edit-ended", "scene", s.scene);
    }

    /** Ends every session. */
    public void shutdown() {
        // Iterates over a copy because each step removes its key from the map.
        for (UUID id : List.copyOf(sessions.keySet())) end(sessions.remove(id), true);
    }

    // ---- The snapshot of the scene's area ---------------------------------------------------

    /**
     * The area's blocks and the things standing in it. {@code blocks} is base64 of one unsigned
     * varint per block, the block's index in {@code palette}, x fastest, then z, then y.
     */
    private SceneWire.Snapshot snapshot(SceneWire.Scene scene) {
        // Without an area or a loaded world, the snapshot carries only its format and version.
        SceneWire.Snapshot snap = new SceneWire.Snapshot();
        snap.format = 1;
        snap.minecraftVersion = Bukkit.getBukkitVersion();
        World w = scene.area == null ? null : Bukkit.getWorld(scene.area.world);
        if (w == null) return snap;
        int[] min = scene.area.min, max = scene.area.max;
        // The clone keeps later changes to the snapshot from touching the scene's own array.
        snap.origin = min.clone();
        snap.size = new int[]{max[0] - min[0] + 1, max[1] - min[1] + 1, max[2] - min[2] + 1};
        snap.dayTime = (int) w.getTime();
        Map<String, Integer> palette = new LinkedHashMap<>();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // Loop order y, z, x makes x change fastest, as the block layout requires.
        for (int y = min[1]; y <= max[1]; y++)
            for (int z = min[2]; z <= max[2]; z++)
                for (int x = min[0]; x <= max[0]; x++) {
                    String data = w.getBlockAt(x, y, z).getBlockData().getAsString();
                    // Indices are handed out in first-seen order: the first distinct block state
                    // gets 0, the next 1. The LinkedHashMap keeps that order, so the palette list
                    // index equals the written index.
                    int i = palette.computeIfAbsent(data, k -> palette.size());
                    // Writes 7 bits per byte, lowest group first, with the high bit set on every
                    // byte but the last: 300 is written as 0xAC then 0x02.
                    while (i >= 0x80) {
                        blocks.write((i & 0x7F) | 0x80);
                        i >>>= 7;
                    }
                    blocks.write(i);
                }
        snap.palette = new ArrayList<>(palette.keySet());
        snap.blocks = Base64.getEncoder().encodeToString(blocks.toByteArray());
        snap.blockEntities = new ArrayList<>();
        snap.scenery = new ArrayList<>();
        for (Entity e : w.getEntities()) {
            Location l = e.getLocation();
            // Players and entities Stage.isOurs marks are skipped. An entity counts when each
            // coordinate lies in [min, max+1): x = max+0.5 is inside and x = max+1 is not.
            if (e instanceof Player || Stage.isOurs(e)
                    || l.getX() < min[0] || l.getY() < min[1] || l.getZ() < min[2]
                    || l.getX() >= max[0] + 1 || l.getY() >= max[1] + 1 || l.getZ() >= max[2] + 1) continue;
            SceneWire.Scenery s = new SceneWire.Scenery();
            s.kind = e.getType().getKey().toString();
            // Position is stored relative to the snapshot origin.
            s.pos = new double[]{l.getX() - min[0], l.getY() - min[1], l.getZ() - min[2]};
            s.yaw = l.getYaw();
            s.pitch = l.getPitch();
            // Item displays also carry their item's look.
            if (e instanceof ItemDisplay d) s.item = Looks.of(d.getItemStack());
            snap.scenery.add(s);
        }
        return snap;
    }
}
