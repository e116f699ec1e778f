package ai.resourcepack.addons.cutscenes.play;

/**
 * Shared rules for how a character moves: which gesture fits a speed,
 * how fast it plays, and which gesture a stance holds.
 */
public final class Gait {

    private Gait() {}

    /** Below this, the actor is simply standing: not walking yet. Blocks/s. */
    public static final double WALK = 0.4;
    /** The crossover to run. Blocks/s. */
    public static final double RUN = 3.2;
    /** The crossover to sprint. Blocks/s. */
    public static final double SPRINT = 5.0;

    /** The speed each locomotion clip plays at its normal rate. Blocks/s. */
    public static final double NOMINAL_WALK = 1.4;
    public static final double NOMINAL_RUN = 4.0;
    public static final double NOMINAL_SPRINT = 5.6;
    /** Limits of the stride rate. */
    public static final double STRIDE_MIN = 0.5;
    public static final double STRIDE_MAX = 2.0;

    /** The emote names for stances and locomotion. */
    public static final String SIT_EMOTE = "cutscenes_sit";
    public static final String SNEAK_EMOTE = "cutscenes_sneak";
    public static final String SLEEP_EMOTE = "cutscenes_sleep";
    public static final String IDLE_EMOTE = "cutscenes_idle";
    public static final String WALK_EMOTE = "cutscenes_walk";
    public static final String RUN_EMOTE = "cutscenes_run";
    public static final String SPRINT_EMOTE = "cutscenes_sprint";

    /** Default look height. */
    public static final double DEFAULT_LOOK_HEIGHT = 1.6;

    /** Default blend length. */
    public static final int DEFAULT_BLEND = 4;

    /** The scene file format version. */
    public static final int SCENE_FORMAT = 1;

    /**
     * The locomotion gesture for an actor at a measured speed, blocks per
     * second. Below {@link #WALK} they are standing still.
     */
    public static String emoteFor(double speed) {
        // Each threshold belongs to the faster band: exactly 0.4 walks and exactly 5.0 sprints.
        if (speed < WALK) return IDLE_EMOTE;
        if (speed < RUN) return WALK_EMOTE;
        if (speed < SPRINT) return RUN_EMOTE;
        return SPRINT_EMOTE;
    }

    /**
     * The playback rate that matches the stride to the body speed, relative
     * to the nominal speed of the chosen clip, clamped to the stride limits.
     *
     * <p>A standing still actor plays at the normal rate.
     */
    public static double strideRate(double speed) {
        if (speed < WALK) return 1.0;
        // The bands match emoteFor(), so the rate is relative to the clip that is actually
        // playing.
        double nominal = speed < RUN ? NOMINAL_WALK
                : speed < SPRINT ? NOMINAL_RUN
                : NOMINAL_SPRINT;
        // At 2.1 b/s the walk clip plays at 1.5. At 3.0 it plays at 2.14, clamped to 2.0. At 3.2
        // the run clip plays at 0.8.
        return Math.max(STRIDE_MIN, Math.min(STRIDE_MAX, speed / nominal));
    }

    /**
     * The held gesture a stance wants, or null for any other stance.
     */
    public static String stanceEmote(String stance) {
        // Null acts as an empty stance. Matching is case-sensitive, so "Sit" gives null.
        return switch (stance == null ? "" : stance) {
            case "sneak" -> SNEAK_EMOTE;
            case "sit" -> SIT_EMOTE;
            case "sleep" -> SLEEP_EMOTE;
            default -> null;
        };
    }
}
