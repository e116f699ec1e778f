package ai.resourcepack.addons.gokarts.race;

import java.util.UUID;

/** What a bot knows about itself between ticks. */
final class Bot {
    final String skin;
    final double skill;            // 0.85..1.0 — how crisp the lines are
    final double lane;             // -1.2..1.2 — which side of the road it prefers

    UUID figure;                   // the mannequin sitting in the kart, so it is not empty
    String tag;                    // scoreboard tag to find the figure again
    int summons;                   // how many times we have asked for a figure
    /**
     * Counts down once per summon call, so it is measured in calls, not ticks.
     */
    int summonWait;                // calls left to wait before asking again

    /** Where on the spline we last were, so the nearest-point search starts there. */
    int index = -1;

    // Manoeuvres: a planned shape, ridden out tick by tick.
    boolean drifting;
    int driftTicks;
    double driftSide;
    int reverseTicks;
    int airTicks;
    boolean tricking;

    /** Race clock at which this bot will use its item, or -1 while undecided. */
    long itemAt = -1;

    Bot(String skin, double skill, double lane) {
        this.skin = skin;
        this.skill = skill;
        this.lane = lane;
    }

    /**
     * Leaves figure, tag, summons, driftSide and itemAt untouched; index -1 forces a whole-line
     * search on the next drive.
     */
    void reset() {
        index = -1;
        drifting = false;
        driftTicks = 0;
        reverseTicks = 0;
        airTicks = 0;
        tricking = false;
    }
}
