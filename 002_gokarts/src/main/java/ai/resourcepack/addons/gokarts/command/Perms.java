/*
 * Holds every permission node string the plugin checks as a constant, with PLAY and ADMIN grouping
 * the player and admin nodes into fixed lists so they can be handled together.
 */
package ai.resourcepack.addons.gokarts.command;

import java.util.List;

/**
 * Every permission node the plugin checks, in one place.
 */
public final class Perms {

    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * constants.
     */
    private Perms() {}

    /** Player nodes. */
    public static final String JOIN = "gokarts.join";
    public static final String COLOUR = "gokarts.colour";
    public static final String RESULTS = "gokarts.results";
    public static final String RIDE = "gokarts.ride";

    /**
     * List.of gives an immutable list in the order written; a node declared above but left out of
     * this list is not part of the player group.
     */
    public static final List<String> PLAY = List.of(JOIN, COLOUR, RESULTS, RIDE);

    /** Admin nodes. */
    public static final String START = "gokarts.start";
    public static final String START_BOTS = "gokarts.start.bots";
    public static final String STOP = "gokarts.stop";
    public static final String RELOAD = "gokarts.reload";
    public static final String GIVE = "gokarts.give";
    public static final String GIVE_OTHERS = "gokarts.give.others";
    public static final String ITEM = "gokarts.item";
    public static final String AS = "gokarts.as";
    public static final String TRACK = "gokarts.track";
    public static final String TRACK_GENERATE = "gokarts.track.generate";
    public static final String TRACK_UNDO = "gokarts.track.undo";
    public static final String TRACK_DELETE = "gokarts.track.delete";
    public static final String BYPASS_COMMANDS = "gokarts.bypass.commands";

    public static final List<String> ADMIN = List.of(START, START_BOTS, STOP, RELOAD, GIVE,
            GIVE_OTHERS, ITEM, AS, TRACK, TRACK_GENERATE, TRACK_UNDO, TRACK_DELETE,
            BYPASS_COMMANDS);

    /**
     * UPDATE belongs to neither PLAY nor ADMIN.
     */
    public static final String UPDATE = "gokarts.update";
}
