package ai.resourcepack.addons.gokarts.libs.common.banner;

import ai.resourcepack.addons.gokarts.libs.common.update.UpdateCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * The start-up banner a RP Engine add-on prints on enable: which plugin it is, the handful of
 * links worth knowing, a ticked status line per subsystem, an update notice when one is out, and a
 * one-line verdict on the start-up.
 */
public final class StartupBanner {

    /** Where to ask a question. */
    public static final String DISCORD = "https://maker.example/discord";
    /** The studio link shown in every banner. */
    public static final String STUDIO = "https://studio.maker.example";

    /**
     * Decided once at class load. An unset stdout.encoding counts as Unicode.
     */
    private static final boolean UNICODE = unicode();

    /**
     * Each ASCII fallback has the same character count as its Unicode form, so rows stay aligned
     * either way.
     */
    private static final String BAR = UNICODE ? "§9§l▌ §r" : "§9§l| §r";
    private static final String UPDATE_BAR = UNICODE ? "§6§l▌ §r" : "§6§l| §r";
    private static final String RULE = UNICODE ? "§8│ §r" : "§8| §r";
    private static final String TICK = UNICODE ? "§a✓ " : "§a+ ";
    private static final String DOT = UNICODE ? " · " : " - ";

    private final Plugin plugin;
    /**
     * The stopwatch starts at begin(), so "Ready in" measures from there to print().
     */
    private final long started = System.nanoTime();
    private final Counter counter = new Counter();
    private final List<String[]> links = new ArrayList<>();
    private final List<Line> report = new ArrayList<>();

    private String name;
    private String tagline;
    private String addonOf;
    private String docs;
    private UpdateCheck updates;
    private CompletableFuture<Optional<UpdateCheck.Update>> update;
    private boolean printed;

    private StartupBanner(Plugin plugin) {
        this.plugin = plugin;
        this.name = plugin.getName();
        // The counter stays attached until print() removes it. Warnings logged before begin() are
        // not counted.
        plugin.getLogger().addHandler(counter);
    }

    /** Starts the stopwatch and warning count at the top of {@code onEnable}. */
    public static StartupBanner begin(Plugin plugin) {
        return new StartupBanner(plugin);
    }

    public StartupBanner name(String name) {
        this.name = name;
        return this;
    }

    public StartupBanner tagline(String tagline) {
        this.tagline = tagline;
        return this;
    }

    /** Names the parent plugin when this one is an add-on. */
    public StartupBanner addonOf(String parent) {
        this.addonOf = parent;
        return this;
    }

    /** This plugin's own documentation. */
    public StartupBanner docs(String url) {
        this.docs = url;
        return this;
    }

    public StartupBanner link(String label, String url) {
        links.add(new String[]{label, url});
        return this;
    }

    /** Fires the update check without blocking; the banner shows the notice if it has finished by then. */
    public StartupBanner updates(UpdateCheck check) {
        this.updates = check;
        this.update = check.prefetch();
        return this;
    }

    public StartupBanner ok(String key, String text) {
        report.add(new Line(false, key, text));
        return this;
    }

    /** A subsystem that degraded rather than failed, shown in yellow with the reason. */
    public StartupBanner warn(String key, String text) {
        report.add(new Line(true, key, text));
        return this;
    }

    /**
     * Writes the banner to the console, consuming a finished update check.
     *
     * <p>Call it <b>last</b> in {@code onEnable}, after every subsystem has reported, so the
     * verdict and the warning count cover the whole start-up.
     */
    public void print() {
        // A second call does nothing, because the handler is already gone and the update notice
        // was already consumed.
        if (printed) {
            return;
        }
        printed = true;
        plugin.getLogger().removeHandler(counter);
        // Nanoseconds to whole milliseconds, truncated; for example, 1,234,567,890 ns gives 1234
        // ms.
        long ms = (System.nanoTime() - started) / 1_000_000;

        UpdateCheck.Update found = null;
        // A check still running is never waited for. A failed or cancelled one is skipped, so join
        // cannot throw here.
        if (update != null && update.isDone() && !update.isCompletedExceptionally()) {
            found = update.join().orElse(null);
            if (found != null) {
                // The check is told about the update only when the notice is actually printed.
                updates.shown(found);
            }
        }

        var console = plugin.getServer().getConsoleSender();
        for (String line : lines(ms, found)) {
            send(console, line);
        }
    }

    /** The banner as text, with section-sign colour codes. */
    List<String> lines(long ms, UpdateCheck.Update found) {
        List<String> out = new ArrayList<>();
        String version = plugin.getDescription().getVersion();

        StringBuilder head = new StringBuilder(BAR).append("§f§l").append(name)
                .append("§r §9").append(version);
        if (addonOf != null) {
            head.append("§8").append(DOT).append("add-on for ").append(addonOf);
        }
        if (tagline != null) {
            head.append("§8").append(DOT).append(tagline);
        }
        // Blank lines frame the banner; send turns them into a single space.
        out.add("");
        out.add(head.toString());

        List<String[]> all = new ArrayList<>();
        all.add(new String[]{"Discord", DISCORD});
        if (docs != null) {
            all.add(new String[]{"Docs", docs});
        }
        all.add(new String[]{"Studio", STUDIO});
        all.addAll(links);

        // The "Update" label counts toward the width only when its row is shown. With the default
        // links the labels are Discord 7, Docs 4 and Studio 6, so the width is 7 + 2 = 9.
        int width = found == null ? 0 : "Update".length();
        for (String[] link : all) {
            width = Math.max(width, link[0].length());
        }
        width += 2;

        for (String[] link : all) {
            out.add(BAR + "§7" + pad(link[0], width) + "§b" + link[1]);
        }

        if (found != null) {
            out.add(RULE);
            out.add(updateLine(found, width));
        }

        out.add(RULE);
        int key = 0;
        for (Line line : report) {
            key = Math.max(key, line.key.length());
        }
        // The total counts warning-or-worse log records since begin() plus each warn() row.
        int warnings = counter.count;
        for (Line line : report) {
            String mark = line.warn ? "§e! " : TICK;
            String text = line.warn ? "§e" + line.text : "§f" + line.text;
            out.add(RULE + mark + "§7" + pad(line.key, key + 2) + text);
            if (line.warn) {
                warnings++;
            }
        }

        StringBuilder ready = new StringBuilder(RULE)
                .append("§8Ready in ").append(String.format(Locale.ROOT, "%,d", ms)).append(" ms");
        if (warnings > 0) {
            ready.append(", §e").append(warnings).append(warnings == 1 ? " warning" : " warnings");
        }
        out.add(ready.toString());
        out.add("");
        return out;
    }

    /** The gold line {@link #print} shows for an available update, aligned with the link rows. */
    static String updateLine(UpdateCheck.Update update, int width) {
        return UPDATE_BAR + "§6" + pad("Update", width)
                + update.latest() + " is out, you run " + update.running() + ": §b" + update.url();
    }

    /** The same notice as a line of its own, headed by the plugin's name. */
    public static String updateLine(String name, UpdateCheck.Update update) {
        return UPDATE_BAR + "§6" + name + " " + update.latest()
                + " is out, you run " + update.running() + ": §b" + update.url();
    }

    private static boolean unicode() {
        String encoding = System.getProperty("stdout.encoding");
        return encoding == null || encoding.toUpperCase(Locale.ROOT).startsWith("UTF");
    }

    private static void send(CommandSender console, String line) {
        // Empty lines go out as a single space.
        console.sendMessage(line.isEmpty() ? " " : line);
    }

    /**
     * Never truncates: text at or past the width is returned unchanged.
     */
    private static String pad(String text, int width) {
        StringBuilder out = new StringBuilder(text);
        while (out.length() < width) {
            out.append(' ');
        }
        return out.toString();
    }

    private record Line(boolean warn, String key, String text) {}

    /** Counts warnings from the moment the banner exists, so the verdict covers the start-up. */
    private static final class Counter extends Handler {
        /**
         * Written by whichever thread logs, and read by print().
         */
        volatile int count;

        @Override
        public void publish(LogRecord record) {
            // Compared by level value, so SEVERE (1000) counts as well as WARNING (900).
            if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                synchronized (this) {
                    count++;
                }
            }
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    }
}
