package ai.resourcepack.addons.gokarts.libs.common.update;

import ai.resourcepack.addons.gokarts.libs.common.banner.StartupBanner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Asks a resource's update page for the latest version, off the main thread, and tells the
 * console (through the start-up banner) and joining players holding the permission when a
 * newer version than the running one is out.
 */
public final class UpdateCheck implements Listener {

    /**
     * The system property that points the check at another update page; {@code %d} is the
     * resource id, and the page answers the latest version as plain text.
     */
    public static final String PAGE_PROPERTY = "updatecheck.page";
    private static final String PAGE = "https://api.spigotmc.org/legacy/update.php?resource=%d";
    private static final String DOWNLOAD = "https://www.spigotmc.org/resources/%d/";

    /** Checks begun in onLoad, taken over by the first prefetch of the same plugin. */
    private static final Map<String, CompletableFuture<Optional<Update>>> EARLY =
            new ConcurrentHashMap<>();

    private final Plugin plugin;
    private final int resource;
    private String name;
    private String permission;
    private BooleanSupplier enabled = () -> true;
    private BiConsumer<Player, Update> player;
    private CompletableFuture<Optional<Update>> check;
    private Update shown;
    private boolean running;

    private UpdateCheck(Plugin plugin, int resource) {
        this.plugin = plugin;
        this.resource = resource;
        this.name = plugin.getName();
    }

    /** Starts the check while the plugin loads, so its answer is there by the banner. */
    public static void early(Plugin plugin, int resource) {
        EARLY.put(plugin.getName(), fetch(plugin, resource));
    }

    /** A check against the resource's page on the Spigot site. */
    public static UpdateCheck spigot(Plugin plugin, int resource) {
        return new UpdateCheck(plugin, resource);
    }

    public UpdateCheck name(String name) {
        this.name = name;
        return this;
    }

    /** Who is told on joining. */
    public UpdateCheck permission(String permission) {
        this.permission = permission;
        return this;
    }

    /** Read at each check and each join, so a config reload can turn the check off. */
    public UpdateCheck enabledWhen(BooleanSupplier enabled) {
        this.enabled = enabled;
        return this;
    }

    /** How a joining player is told. */
    public UpdateCheck player(BiConsumer<Player, Update> player) {
        this.player = player;
        return this;
    }

    /** The check's answer, begun now or in onLoad; empty while disabled or up to date. */
    public CompletableFuture<Optional<Update>> prefetch() {
        CompletableFuture<Optional<Update>> early = EARLY.remove(plugin.getName());
        if (check == null) {
            check = !enabled.getAsBoolean() ? CompletableFuture.completedFuture(Optional.empty())
                    : early != null ? early : fetch(plugin, resource);
        }
        return check;
    }

    /** The console has been shown this update. */
    public void shown(Update update) {
        this.shown = update;
    }

    /** Tells joining players from now on, and the console when the answer comes after the banner. */
    public void start() {
        running = true;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        prefetch().thenAccept(found -> found.ifPresent(update ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (running && !update.equals(shown)) {
                        plugin.getServer().getConsoleSender()
                                .sendMessage(StartupBanner.updateLine(name, update));
                    }
                })));
    }

    public void stop() {
        running = false;
        if (check != null) {
            check.cancel(false);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!running || player == null || !check.isDone()
                || check.isCompletedExceptionally() || !enabled.getAsBoolean()
                || !event.getPlayer().hasPermission(permission)) {
            return;
        }
        check.join().ifPresent(update -> player.accept(event.getPlayer(), update));
    }

    /** Asks the page off the main thread; empty when it can't be read or nothing newer is out. */
    private static CompletableFuture<Optional<Update>> fetch(Plugin plugin, int resource) {
        String running = plugin.getDescription().getVersion();
        String page = String.format(System.getProperty(PAGE_PROPERTY, PAGE), resource);
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(page).openConnection();
                http.setConnectTimeout(5000);
                http.setReadTimeout(5000);
                if (http.getResponseCode() != 200) {
                    return Optional.empty();
                }
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        http.getInputStream(), StandardCharsets.UTF_8))) {
                    String latest = in.readLine();
                    return latest != null && newer(latest.trim(), running)
                            ? Optional.of(new Update(latest.trim(), running,
                                    String.format(DOWNLOAD, resource)))
                            : Optional.empty();
                }
            } catch (Exception unreachable) {
                return Optional.empty();
            }
        });
    }

    /** Dotted versions compared number by number; a suffix after a dash is ignored. */
    static boolean newer(String latest, String running) {
        String[] a = latest.split("-", 2)[0].split("\\.");
        String[] b = running.split("-", 2)[0].split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }

    /** A newer version than the one running, and where to get it. */
    public record Update(String latest, String running, String url) {}
}
