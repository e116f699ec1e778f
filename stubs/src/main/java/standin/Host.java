// Stand-in server (Minecraft server): the host runner. It loads RP Engine's stand-in and the plug-ins the way a
// server does, then runs one action line at a time and prints what players and the console are shown.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

import ai.resourcepack.engine.RPEnginePlugin;

public final class Host {
    /** One action: the words after the verb. */
    public interface Action {
        void run(Host host, String[] args);
    }

    private static final Map<String, Action> ACTIONS = new LinkedHashMap<>();
    /** The action sets; each adds its verbs with {@link #action}. */
    private static final List<Consumer<Host>> SETS = List.of(Host::coreActions, PlayerActions::register, EngineActions::register, PortalActions::register, RideActions::register, PaintballActions::register, CutsceneActions::register);

    private final Server server;
    private final Path dir;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private boolean enabled;

    private Host(Path dir) {
        this.dir = dir;
        this.server = new Server(dir.toFile());
        org.bukkit.event.HandlerList.unregisterAll();
        Bukkit.setServer(server);
        server.addWorld(new World("world", 63));
        if (ACTIONS.isEmpty()) SETS.forEach(set -> set.accept(this));
    }

    /** Registers a verb; a verb is registered once. */
    public static void action(String verb, Action action) {
        if (ACTIONS.putIfAbsent(verb, action) != null) throw new IllegalStateException("The verb " + verb + " is taken");
    }

    /** A server in a folder, with RP Engine's stand-in loaded. */
    public static Host start(Path dir) {
        return start(dir, true);
    }

    public static Host start(Path dir, boolean withEngine) {
        // Update checks and the client download go to in-process stand-ins unless pointed elsewhere.
        System.getProperties().computeIfAbsent(UpdateServer.PAGE, k -> UpdateServer.local().page());
        System.getProperties().computeIfAbsent(AssetServer.MANIFEST, k -> AssetServer.local().manifest());
        Host host = new Host(dir);
        if (withEngine) {
            // -Drpengine.version=0.2.40 stands in for an older engine
            host.construct(RPEnginePlugin.class, new PluginDescriptionFile("RPEngine", System.getProperty("rpengine.version", RPEnginePlugin.VERSION),
                    RPEnginePlugin.class.getName()), null);
        }
        return host;
    }

    public Server server() { return server; }

    /** Loads PlaceholderAPI's stand-in (plug-in "PlaceholderAPI"), as the runner's --papi does. */
    public void loadPlaceholderAPI() {
        construct(me.clip.placeholderapi.PlaceholderAPIPlugin.class, new PluginDescriptionFile("PlaceholderAPI",
                me.clip.placeholderapi.PlaceholderAPIPlugin.VERSION, me.clip.placeholderapi.PlaceholderAPIPlugin.class.getName()), null);
    }

    /** Loads MythicMobs' stand-in (plug-in "MythicMobs"), as the runner's --mythic does. */
    public void loadMythicMobs() {
        construct(io.lumine.mythic.bukkit.MythicBukkit.class, new PluginDescriptionFile("MythicMobs",
                io.lumine.mythic.bukkit.MythicBukkit.VERSION, io.lumine.mythic.bukkit.MythicBukkit.class.getName()), null);
    }

    /** Loads a plug-in whose classes and plugin.yml are on this class path (tests). */
    public <T extends JavaPlugin> T load(Class<T> main) {
        try (InputStream in = main.getClassLoader().getResourceAsStream("plugin.yml")) {
            return main.cast(construct(main, new PluginDescriptionFile(in), null));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads a plug-in jar (the runner). */
    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            description = new PluginDescriptionFile(in);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader());
        return construct(Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class), description, jar);
    }

    private JavaPlugin construct(Class<? extends JavaPlugin> main, PluginDescriptionFile description, File jar) {
        PluginInit.offer(new PluginInit(description, dir.resolve("plugins").resolve(description.getName()).toFile(), jar));
        try {
            JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
            plugins.add(plugin);
            server.getPluginManager().addPlugin(plugin);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load " + description.getFullName(), e);
        }
    }

    /** onLoad, then onEnable, in dependency order (hard and soft), as a server starts; returns what was printed. */
    public List<String> enableAll() {
        int mark = Out.mark();
        List<JavaPlugin> order = new ArrayList<>();
        List<JavaPlugin> left = new ArrayList<>(plugins);
        while (!left.isEmpty()) {
            JavaPlugin next = left.stream().filter(p -> waitsFor(p, left).isEmpty()).findFirst().orElse(left.get(0));
            left.remove(next);
            order.add(next);
        }
        for (JavaPlugin p : order) {
            for (String dep : p.getDescription().getDepend()) {
                // A real Bukkit server does not load a plug-in whose hard dependency is missing;
                // here it only logs a warning, and the plug-in is still loaded and enabled.
                if (server.getPluginManager().getPlugin(dep) == null) {
                    server.getLogger().warning("[" + p.getName() + "] depends on " + dep + ", which is not here");
                }
            }
            server.declare(p);
            server.getLogger().info("[" + p.getName() + "] Loading " + p.getDescription().getFullName());
            try {
                p.onLoad();
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error initializing " + p.getDescription().getFullName(), t);
            }
        }
        // A server takes a while between loading and enabling: work begun in onLoad (an update check) is done by then.
        java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(10, java.util.concurrent.TimeUnit.SECONDS);
        for (JavaPlugin p : order) server.getPluginManager().enablePlugin(p);
        plugins.clear();
        plugins.addAll(order);
        enabled = true;
        server.getScheduler().awaitAsync();
        return Out.since(mark);
    }

    private List<String> waitsFor(JavaPlugin p, List<JavaPlugin> left) {
        List<String> deps = new ArrayList<>(p.getDescription().getDepend());
        deps.addAll(p.getDescription().getSoftDepend());
        return deps.stream().filter(d -> left.stream().anyMatch(o -> o != p && o.getName().equalsIgnoreCase(d))).toList();
    }

    /** Disables the plug-ins in reverse order, as a server stops. */
    public void stop() {
        if (!enabled) return;
        enabled = false;
        for (int i = plugins.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(plugins.get(i));
        server.getScheduler().awaitAsync();
    }

    /** Runs action lines; returns what was printed meanwhile. */
    public List<String> run(String... lines) {
        int mark = Out.mark();
        for (String line : lines) line(line);
        return Out.since(mark);
    }

    private void line(String raw) {
        // A completion keeps its trailing space: "tab alice: /kart " completes the next word.
        String line = raw.startsWith("tab ") ? raw.stripLeading().replaceAll("[\r\n]+$", "") : raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        Out.print("> " + line);
        try {
            int colon = line.indexOf(": ");
            String first = line.split(" ", 2)[0];
            if (colon > 0 && !line.substring(0, colon).contains(" ")) {
                say(sender(line.substring(0, colon)), line.substring(colon + 2));
            } else if (ACTIONS.containsKey(first)) {
                String rest = line.substring(first.length()).stripLeading();
                ACTIONS.get(first).run(this, first.equals("tab") ? new String[] {rest} : rest.isEmpty() ? new String[0] : rest.strip().split("\\s+"));
            } else {
                Out.print("host> unknown action: " + first + " (known: " + String.join(", ", ACTIONS.keySet()) + ")");
            }
        } catch (RuntimeException e) {
            Out.print("host> " + e);
            server.getLogger().log(Level.SEVERE, "Action failed: " + line, e);
        }
        server.getScheduler().awaitAsync();
    }

    private void say(CommandSender sender, String text) {
        if (sender instanceof Player p) p.chat(text);
        else server.dispatchCommand(sender, text.startsWith("/") ? text.substring(1) : text);
    }

    /** A player by name ("console" is the console). */
    public CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : player(name);
    }

    /** An online player by name; fails when they are not online. */
    public Player player(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null || !p.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** Runs n server ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.getScheduler().tick();
            Physics.step(server);
            server.getScheduler().awaitAsync();
            for (Player p : server.getOnlinePlayers()) p.showParticles();
        }
    }

    /** Joins a player (again, when they were here before) at the world's spawn. */
    public Player join(String name, boolean op) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        if (p != null && p.isOnline()) throw new IllegalArgumentException(name + " is already online");
        if (p == null) {
            p = new Player(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
            players.put(name.toLowerCase(Locale.ROOT), p);
        } else {
            p.setPlayedBefore(true);
        }
        if (op) p.setOp(true);
        World world = p.getWorld() != null && p.getWorld().isLoaded() ? p.getWorld() : server.getWorlds().get(0);
        p.place(world, p.getWorld() == world ? p.getLocation() : world.getSpawnLocation());
        p.setOnline(true);
        server.playerOnline(p, true);
        PlayerJoinEvent event = new PlayerJoinEvent(p, "§e" + name + " joined the game");
        server.getPluginManager().callEvent(event);
        // A real server also broadcasts the join message to every online player; this host only
        // writes it to the log.
        if (event.getJoinMessage() != null) server.getLogger().info(Out.plain(event.getJoinMessage()));
        return p;
    }

    public void quit(Player p) {
        PlayerQuitEvent event = new PlayerQuitEvent(p, "§e" + p.getName() + " left the game");
        server.getPluginManager().callEvent(event);
        if (p.getVehicle() != null) p.leaveVehicle();
        p.getWorld().removeEntity(p);
        p.setOnline(false);
        server.playerOnline(p, false);
        // The quit message likewise only goes to the log, whereas a real server also shows it to
        // the players still online.
        if (event.getQuitMessage() != null) server.getLogger().info(Out.plain(event.getQuitMessage()));
    }

    /** A location from words: x y z [yaw pitch] [world], in the given world by default. */
    public Location location(World world, String[] args, int from) {
        double x = Double.parseDouble(args[from]), y = Double.parseDouble(args[from + 1]), z = Double.parseDouble(args[from + 2]);
        float yaw = args.length > from + 3 && isNumber(args[from + 3]) ? Float.parseFloat(args[from + 3]) : 0f;
        float pitch = args.length > from + 4 && isNumber(args[from + 4]) ? Float.parseFloat(args[from + 4]) : 0f;
        String last = args[args.length - 1];
        if (args.length > from + 3 && !isNumber(last) && server.getWorld(last) != null) world = server.getWorld(last);
        return new Location(world, x, y, z, yaw, pitch);
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void coreActions(Host host) {
        action("join", (h, a) -> h.join(a[0], a.length > 1 && a[1].equalsIgnoreCase("op")));
        action("quit", (h, a) -> h.quit(h.player(a[0])));
        action("perm", (h, a) -> h.player(a[0]).setPermission(a[1], a.length < 3 || a[2].equals("unset") ? null : Boolean.parseBoolean(a[2])));
        action("tick", (h, a) -> h.tick(a.length == 0 ? 1 : Integer.parseInt(a[0])));
        action("tab", (h, a) -> {
            String line = a[0];
            int colon = line.indexOf(": ");
            CommandSender who = h.sender(line.substring(0, colon));
            String typed = line.substring(colon + 2);
            if (typed.startsWith("/")) typed = typed.substring(1);
            String[] words = typed.split(" ", -1);
            List<String> out;
            if (words.length == 1) {
                out = StringUtil.copyPartialMatches(words[0], h.server.commands().keySet(), new ArrayList<>());
            } else {
                PluginCommand command = h.server.getPluginCommand(words[0]);
                out = command == null ? List.of() : command.tabComplete(who, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
            Out.print(who.getName() + "> tab: " + out);
        });
        action("tp", (h, a) -> {
            Player p = h.player(a[0]);
            p.teleport(h.location(p.getWorld(), a, 1));
        });
        action("inv", (h, a) -> {
            Player p = h.player(a[0]);
            ItemStack[] items = p.getInventory().getContents();
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) Out.print(p.getName() + "> slot " + i + ": " + describe(items[i]));
            }
        });
        action("entities", (h, a) -> {
            World world = h.server.getWorld(a[0]);
            Location at = h.location(world, a, 1);
            double r = Double.parseDouble(a[4]);
            for (Entity e : world.getNearbyEntities(at, r, r, r)) {
                Location l = e.getLocation();
                org.bukkit.util.Vector v = e.getVelocity();
                Out.print("entity #" + e.getEntityId() + ": " + e.getName() + " (" + e.getType() + ") at " + Out.where(l)
                        + (v.lengthSquared() > 0 ? String.format(Locale.ROOT, " moving %.2f %.2f %.2f", v.getX(), v.getY(), v.getZ()) : ""));
            }
        });
        action("block", (h, a) -> {
            World world = h.server.getWorld(a[0]);
            Out.print("block: " + world.getBlockAt(h.location(world, a, 1)));
        });
    }

    /** An item as a read-out shows it. */
    public static String describe(ItemStack item) {
        var meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? " \"" + Out.plain(meta.getDisplayName()) + "\""
                : meta != null && meta.hasItemName() ? " \"" + Out.plain(meta.getItemName()) + "\"" : "";
        return item.getType().name().toLowerCase(Locale.ROOT) + " x" + item.getAmount() + name;
    }

    /** The runner: java -jar stubs-runner.jar [--dir folder] [--no-engine] [--papi] plugin.jar... &lt; actions.txt */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        boolean engine = true, papi = false, mythic = false;
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) dir = Path.of(args[++i]);
            else if (args[i].equals("--no-engine")) engine = false;
            else if (args[i].equals("--papi")) papi = true;
            else if (args[i].equals("--mythic")) mythic = true;
            else jars.add(new File(args[i]));
        }
        Host host = start(dir, engine);
        if (papi) host.loadPlaceholderAPI();
        if (mythic) host.loadMythicMobs();
        for (File jar : jars) host.load(jar);
        host.enableAll();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) host.line(line);
        }
        host.stop();
        System.exit(0);
    }
}
