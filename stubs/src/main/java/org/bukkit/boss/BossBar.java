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
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) {
        this.title = title;
        if (visible) players.forEach(this::show);
    }

    private void show(Player p) { Out.to(p.getName(), "bossbar", title); }

    public BarColor getColor() { return color; }
    public void setColor(BarColor color) { this.color = color; }
    public BarStyle getStyle() { return style; }
    public void setStyle(BarStyle style) { this.style = style; }
    public double getProgress() { return progress; }
    public void setProgress(double progress) { this.progress = progress; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public List<Player> getPlayers() { return new ArrayList<>(players); }

    public void addPlayer(Player p) {
        if (players.contains(p)) return;
        players.add(p);
        if (visible) show(p);
    }

    public void removePlayer(Player p) {
        if (players.remove(p)) Out.to(p.getName(), "bossbar", "(removed)");
    }

    public void removeAll() {
        for (Player p : new ArrayList<>(players)) removePlayer(p);
    }
}
