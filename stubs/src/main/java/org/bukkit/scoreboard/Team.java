// Stand-in for the Bukkit API (Minecraft server): a scoreboard team, its entries, colour and options.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY, COLLISION_RULE }

    public enum OptionStatus { ALWAYS, NEVER, FOR_OWN_TEAM }

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private ChatColor color;
    private boolean friendlyFire = true;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }
    public void setColor(ChatColor color) { this.color = color; }
    public void setAllowFriendlyFire(boolean enabled) { this.friendlyFire = enabled; }
    public void setOption(Option option, OptionStatus status) { options.put(option, status); }
    public Set<String> getEntries() { return Set.copyOf(entries); }

    /** An entry is on one team of a board at a time. */
    public void addEntry(String entry) {
        for (Team t : board.getTeams()) if (t != this) t.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }
}
