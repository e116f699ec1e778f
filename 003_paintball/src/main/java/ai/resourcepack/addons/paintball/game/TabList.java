package ai.resourcepack.addons.paintball.game;

import ai.resourcepack.addons.paintball.config.Messages;
import ai.resourcepack.addons.paintball.team.Paint;
import ai.resourcepack.addons.paintball.team.Team;
import ai.resourcepack.addons.paintball.text.Text;
import ai.resourcepack.engine.api.Overlays;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The tab-list overlay: one list in a lobby, a column per team in a team match.
 */
final class TabList {

    /**
     * Width of the span a name is laid out in. Column spacing comes from the measured width of the
     * tab_none icon instead.
     */
    static final int TILE_W = 150;
    /** Transparent space at the edge of a cell, so the name is never against a tab boundary. */
    private static final int PAD = 6;
    /** Empty space between two cells' own edges, so adjacent tabs don't fuse into one. */
    private static final int GAP = 6;
    /** At most this many rows per column. */
    static final int ROWS = 8;

    /**
     * Null when Player lacks these methods. hidePlayers and release then do nothing.
     */
    private static final Method UNLIST = playerMethod("unlistPlayer");
    private static final Method LIST = playerMethod("listPlayer");

    private final Game game;
    private final Hud hud;
    /** Who this viewer has had taken off their list, so the names can be put back later. */
    private final Map<UUID, Set<UUID>> unlisted = new HashMap<>();
    /** Rendered phrases, cached until the next refresh. */
    private final Map<String, String> words = new HashMap<>();

    TabList(Game game, Hud hud) {
        this.game = game;
        this.hud = hud;
    }

    private static Method playerMethod(String name) {
        try {
            return Player.class.getMethod(name, Player.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private Overlays overlays() {
        return game.plugin.content().engine().overlays();
    }

    private Messages messages() {
        return game.plugin.messages();
    }

    private String icon(String path) {
        return game.content.icon(path, "");
    }

    boolean ready() {
        // Without the tab_none icon no tile width can be measured, so the overlay isn't ready.
        return !icon("tab_none").isEmpty();
    }

    /** The logo above the grid. */
    String logo() {
        Messages m = messages();
        return hud.lettering("red", 2, m.plain("tab-logo-1"))
                + overlays().space(4)
                + hud.lettering("blue", 2, m.plain("tab-logo-2"));
    }

    private record Cell(GamePlayer gp, String paint, String left, String right) {}

    String grid(GamePlayer viewer) {
        List<List<Cell>> columns = columns();
        int rows = 0;
        for (List<Cell> c : columns) {
            rows = Math.max(rows, c.size());
        }
        if (rows == 0) {
            return "";
        }
        Overlays o = overlays();
        // At least 1, so an icon with zero width still gives positive spacing.
        int tile = Math.max(1, o.width(icon("tab_none")));
        // With 150-pixel tiles, two columns give 2*150 + 6 = 306.
        int width = columns.size() * tile + (columns.size() - 1) * GAP;
        StringBuilder out = new StringBuilder("§r");
        for (int r = 0; r < rows; r++) {
            Line line = new Line(o);
            for (int c = 0; c < columns.size(); c++) {
                List<Cell> column = columns.get(c);
                if (r < column.size()) {
                    cell(line, c * (tile + GAP), column.get(r), viewer);
                }
            }
            // Rows are separated by a blank line, and the last row ends with a single newline.
            out.append(line.end(width)).append(r + 1 < rows ? "\n\n" : "\n");
        }
        // Counted from the rows actually drawn, because padding cells carry no player.
        int shown = 0;
        for (List<Cell> c : columns) {
            for (Cell cell : c) {
                if (cell.gp != null) {
                    shown++;
                }
            }
        }
        // People beyond the drawn cells are shown as a count, e.g. 19 people with 16 drawn gives
        // 3.
        int more = people().size() - shown;
        if (more > 0) {
            out.append("\n").append(words("tab-more", "count", String.valueOf(more))).append("\n");
        }
        return out.toString();
    }

    /** Drops the cached phrases. */
    void refresh() {
        words.clear();
    }

    private String words(String key, String... pairs) {
        // Each key and argument combination is cached on its own. Parts are joined with \0 so that
        // ("a","bc") and ("ab","c") don't share an entry.
        return words.computeIfAbsent(key + "\0" + String.join("\0", pairs),
                k -> Text.legacy(messages().component(key, pairs)));
    }

    private List<List<Cell>> columns() {
        if (game.phase == Game.Phase.WAITING) {
            List<Cell> all = new ArrayList<>();
            for (GamePlayer gp : people()) {
                all.add(new Cell(gp, lobbyPaint(gp), "", ""));
            }
            return split(all);
        }
        if (game.mode.teams()) {
            List<Cell> red = new ArrayList<>();
            List<Cell> blue = new ArrayList<>();
            for (GamePlayer gp : game.roster(Team.RED)) {
                // Leavers are skipped and each team is cut off at ROWS.
                if (!gp.left && red.size() < ROWS) {
                    red.add(matchCell(gp, ""));
                }
            }
            for (GamePlayer gp : game.roster(Team.BLUE)) {
                if (!gp.left && blue.size() < ROWS) {
                    blue.add(matchCell(gp, ""));
                }
            }
            // Padded so the two columns stay level.
            while (red.size() < blue.size()) {
                // Padding cells have no player and draw only the empty tile.
                red.add(new Cell(null, "none", "", ""));
            }
            while (blue.size() < red.size()) {
                blue.add(new Cell(null, "none", "", ""));
            }
            return List.of(red, blue);
        }
        List<Cell> all = new ArrayList<>();
        for (GamePlayer gp : game.standings()) {
            if (!gp.left) {
                all.add(matchCell(gp, words("tab-place", "place",
                        String.valueOf(game.placeOf(gp)))));
            }
        }
        return split(all);
    }

    /** Who the list counts: humans in the lobby, players with a paint in a match. */
    private List<GamePlayer> people() {
        List<GamePlayer> out = new ArrayList<>();
        for (GamePlayer gp : game.active()) {
            if (game.phase == Game.Phase.WAITING ? !gp.isBot() : gp.paint != null) {
                out.add(gp);
            }
        }
        return out;
    }

    /** More than eight cells get a second column. */
    private static List<List<Cell>> split(List<Cell> all) {
        if (all.size() <= ROWS) {
            return List.of(all);
        }
        // The first column gets the extra cell, so 11 cells split as 6 and 5. From 16 on the split
        // is 8 and 8, and anything past 16 is dropped.
        int rows = Math.min(ROWS, (all.size() + 1) / 2);
        return List.of(new ArrayList<>(all.subList(0, rows)),
                new ArrayList<>(all.subList(rows, Math.min(all.size(), 2 * rows))));
    }

    private Cell matchCell(GamePlayer gp, String left) {
        String right = words(game.mode == Mode.CTF ? "tab-score-ctf" : "tab-score",
                "kills", String.valueOf(gp.stats.kills),
                "deaths", String.valueOf(gp.stats.deaths),
                "captures", String.valueOf(gp.stats.captures));
        return new Cell(gp, gp.paint == null ? "none" : gp.paint.id(), left, right);
    }

    private String lobbyPaint(GamePlayer gp) {
        if (gp.practising && gp.paint != null) {
            return gp.paint.id();
        }
        if (game.mode().teams()) {
            return gp.pick != null ? gp.pick.paint().id() : "none";
        }
        Paint chosen = gp.colourPick != null && game.settings().colourPick ? gp.colourPick : null;
        return chosen != null ? chosen.id() : "none";
    }

    private void cell(Line line, int x, Cell c, GamePlayer viewer) {
        // Requires a player, so a padding cell never matches a null viewer.
        boolean me = c.gp == viewer && c.gp != null;
        line.at(x, "§f" + icon("tab_" + c.paint + (me ? "_me" : "")));
        if (c.gp == null) {
            return;
        }
        Overlays o = overlays();
        int from = x + PAD;
        int to = x + TILE_W - PAD;
        if (!c.left.isEmpty()) {
            line.at(from, c.left + "§r");
            // Leaves 3 pixels between the left text and the name.
            from += o.width(c.left) + 3;
        }
        if (!c.right.isEmpty()) {
            int w = o.width(c.right);
            // The right text ends at the span's right edge. With to = x+144 and a width of 20, it
            // starts at x+125, and the name span stops 4 pixels before that.
            to -= w - 1;
            line.at(to, c.right + "§r");
            to -= 4;
        }
        // Players who are out of a live round get the dimmed name style.
        boolean out = game.phase == Game.Phase.LIVE && !c.gp.alive;
        String key = me ? "tab-name-you" : out ? "tab-name-out" : "tab-name";
        String name = fit(key, c.gp.name, to - from);
        // Centred in whatever span is left between the left and right texts.
        line.at(from + Math.max(0, (to - from - o.width(name)) / 2), name + "§r");
    }

    /** The name and its decoration truncated to what the span can hold. */
    private String fit(String key, String name, int room) {
        Overlays o = overlays();
        String styled = words(key, "player", name);
        if (o.width(styled) <= room) {
            return styled;
        }
        // Dropping bold narrows the phrase first without touching the name.
        String plain = styled.replace("§l", "");
        if (o.width(plain) <= room) {
            return plain;
        }
        // Shortens the name until the unbolded phrase fits, ending it in an ellipsis.
        String cut = name;
        // Never shortens below one character plus the ellipsis, even if that still doesn't fit.
        while (cut.length() > 1
                && o.width(plain.replace(name, cut + "…")) > room) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return plain.replace(name, cut + "…");
    }

    /** Places pieces at pixel offsets along one line and pads it out to the full width. */
    private static final class Line {
        private final Overlays o;
        private final StringBuilder out = new StringBuilder();
        private int x;
        Line(Overlays o) {
            this.o = o;
        }

        /**
         * Pieces must be placed left to right, because the space is measured from where the
         * previous piece ended.
         */
        void at(int to, String piece) {
            out.append(o.space(to - x)).append(piece);
            x = to + o.width(piece);
        }

        String end(int width) {
            // Pads every row to the same width so the columns line up.
            out.append(o.space(width - x));
            return out.toString();
        }
    }

    /** Hides or shows players in each other's tab list, done with reflection because the list
     *  methods may be missing on the server. */
    void hidePlayers(boolean hide) {
        if (UNLIST == null || LIST == null) {
            return;
        }
        List<Player> online = game.online();
        for (Player viewer : online) {
            Set<UUID> off = unlisted.computeIfAbsent(viewer.getUniqueId(), k -> new HashSet<>());
            for (Player other : online) {
                // Only pairs the server reported as unlisted are recorded, so showing lists back
                // exactly those.
                if (hide && !off.contains(other.getUniqueId())) {
                    if (call(UNLIST, viewer, other)) {
                        off.add(other.getUniqueId());
                    }
                } else if (!hide && off.remove(other.getUniqueId())) {
                    call(LIST, viewer, other);
                }
            }
        }
    }

    /** Whoever leaves gets everyone back on their list and is put back on everyone else's. */
    void release(Player p) {
        // The leaver's own set is dropped even when LIST is missing, so no entry for them stays
        // behind.
        Set<UUID> off = unlisted.remove(p.getUniqueId());
        if (LIST == null) {
            return;
        }
        if (off != null) {
            for (UUID id : off) {
                Player other = Bukkit.getPlayer(id);
                if (other != null) {
                    call(LIST, p, other);
                }
            }
        }
        for (Map.Entry<UUID, Set<UUID>> e : unlisted.entrySet()) {
            // Only viewers who had this player hidden are told to list them again.
            if (!e.getValue().remove(p.getUniqueId())) {
                continue;
            }
            Player viewer = Bukkit.getPlayer(e.getKey());
            if (viewer != null) {
                call(LIST, viewer, p);
            }
        }
    }

    private static boolean call(Method m, Player viewer, Player other) {
        try {
            // Anything but a true result, a thrown error included, counts as not done.
            return Boolean.TRUE.equals(m.invoke(viewer, other));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
