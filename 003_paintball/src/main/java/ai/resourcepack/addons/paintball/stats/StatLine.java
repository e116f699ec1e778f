package ai.resourcepack.addons.paintball.stats;

import java.util.Locale;

/** The numbers — one shape for a single match, for a player's lifetime, and for every leaderboard row. */
public final class StatLine {

    public int kills;
    public int deaths;
    public int shots;
    public int hits;
    public int wins;
    public int losses;
    public int matches;
    public int mvps;
    public long paint;
    public int captures;

    /**
     * Sums all ten fields; a new field must be added here, and copy() picks it up through this.
     */
    public void add(StatLine o) {
        kills += o.kills;
        deaths += o.deaths;
        shots += o.shots;
        hits += o.hits;
        wins += o.wins;
        losses += o.losses;
        matches += o.matches;
        mvps += o.mvps;
        paint += o.paint;
        captures += o.captures;
    }

    /**
     * A fresh zero line plus this one gives an independent copy.
     */
    public StatLine copy() {
        StatLine c = new StatLine();
        c.add(this);
        return c;
    }

    /** Hits per shot as a whole percentage; 0 with no shots. */
    public int accuracy() { return shots == 0 ? 0 : (int) Math.round(hits * 100.0 / shots); }

    /**
     * Deaths are clamped to 1: 7 kills and 0 deaths gives "7.00", 7 and 2 gives "3.50".
     * Locale.ROOT keeps the decimal point a '.'.
     */
    public String kd() { return String.format(Locale.ROOT, "%.2f", kills / (double) Math.max(1, deaths)); }
}
