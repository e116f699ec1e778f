/*
 * Holds every permission node as a string constant and gathers them into two fixed lists, one for
 * ordinary play and one for administration.
 */
package ai.resourcepack.addons.paintball.command;

import java.util.List;

/** Every permission the plugin checks, with the player and admin groups. */
public final class Perms {

    /**
     * Private, so the class cannot be instantiated from outside and its members are only reached
     * statically.
     */
    private Perms() {}

    /**
     * These five nodes make up the PLAY list below.
     */
    public static final String JOIN = "paintball.join";
    public static final String TEAM = "paintball.team";
    public static final String COLOUR = "paintball.colour";
    public static final String SCOREBOARD = "paintball.scoreboard";
    public static final String PRACTICE = "paintball.practice";

    public static final String START = "paintball.start";
    public static final String STOP = "paintball.stop";
    public static final String RELOAD = "paintball.reload";
    public static final String AS = "paintball.as";
    public static final String ARENA = "paintball.arena";
    public static final String ARENA_GENERATE = "paintball.arena.generate";
    public static final String ARENA_DELETE = "paintball.arena.delete";
    public static final String BYPASS_COMMANDS = "paintball.bypass.commands";
    /**
     * Belongs to neither PLAY nor ADMIN.
     */
    public static final String UPDATE = "paintball.update";

    /**
     * List.of yields an unmodifiable list, so adding to or removing from either group throws
     * UnsupportedOperationException.
     */
    public static final List<String> PLAY = List.of(JOIN, TEAM, COLOUR, SCOREBOARD, PRACTICE);
    public static final List<String> ADMIN = List.of(START, STOP, RELOAD, AS, ARENA,
            ARENA_GENERATE, ARENA_DELETE, BYPASS_COMMANDS);
}
