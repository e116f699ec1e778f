// Stand-in server (Minecraft server): hands a plug-in under construction its description and folders.
package standin;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * offer fills a per-thread slot before a plug-in is built; take reads and clears it, throwing when
 * empty, so each offer serves one take on that thread. logger prints only INFO and above, with
 * stack traces.
 */
public record PluginInit(PluginDescriptionFile description, File dataFolder, File file) {
    private static final ThreadLocal<PluginInit> PENDING = new ThreadLocal<>();

    static void offer(PluginInit init) {
        PENDING.set(init);
    }

    public static PluginInit take(Class<?> type) {
        PluginInit init = PENDING.get();
        PENDING.remove();
        if (init == null) throw new IllegalStateException(type.getName() + " must be loaded by the server");
        return init;
    }

    /** A logger that prints {@code [LEVEL] [prefix] message} through Out. */
    public static Logger logger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                String text = getFormatter().formatMessage(record);
                Out.print("[" + record.getLevel().getName() + "] " + (prefix == null ? "" : "[" + prefix + "] ") + Out.plain(text));
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    Out.print(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new SimpleFormatter());
        logger.addHandler(handler);
        return logger;
    }
}
