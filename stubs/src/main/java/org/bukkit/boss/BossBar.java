// Stand-in for the Bukkit API (Minecraft server): a boss bar shown to some players; its title is printed for them.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import standin.Out;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    private void show(Player p) { Out.to(p.getName(), "bossbar", title); }

    /**
     * Accepts any value; Bukkit throws IllegalArgumentException for progress outside 0 to 1.
     */
    public void setProgress(double progress) { this.progress = progress; }

    public void addPlayer(Player p) {
        if (players.contains(p)) return;
        players.add(p);
        show(p);
    }

    public void removePlayer(Player p) {
        if (players.remove(p)) Out.to(p.getName(), "bossbar", "(removed)");
    }

    public void removeAll() {
        for (Player p : new ArrayList<>(players)) removePlayer(p);
    }
}
