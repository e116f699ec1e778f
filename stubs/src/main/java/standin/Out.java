// Stand-in server (Minecraft server): prints what players and the console are shown, one line each.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.Location;

public final class Out {
    private static final Pattern CODES = Pattern.compile("(?i)[§&]x(?:[§&][0-9a-f]){6}|§[0-9a-fk-orx]");
    private static final List<String> lines = new ArrayList<>();

    private Out() {
    }

    /** Prints one line (several when the text holds line breaks) and keeps it for tests. */
    public static synchronized void print(String line) {
        for (String part : line.split("\n", -1)) {
            lines.add(part);
            System.out.println(part);
        }
    }

    /** What a player reads: legacy colour codes removed. */
    public static String plain(String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    /** A place as printed: x y z, one decimal each. */
    public static String where(Location l) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ());
    }

    /** Prints a line a player is shown, e.g. {@code alice> chat: hello}. */
    public static void to(String who, String kind, String text) {
        String plain = plain(text);
        for (String part : plain.split("\n", -1)) print(who + "> " + kind + ": " + part);
    }

    static synchronized int mark() {
        return lines.size();
    }

    static synchronized List<String> since(int mark) {
        return new ArrayList<>(lines.subList(Math.min(mark, lines.size()), lines.size()));
    }
}
