package ai.resourcepack.addons.paintball.game;

import java.util.Locale;

/** How a match is played, and whether players are split into teams. */
public enum Mode {
    /** Two teams. */
    TEAMS(true),
    /** Free for all. */
    FFA(false),
    /** Capture the flag, in teams. */
    CTF(true);

    private final boolean teams;
    Mode(boolean teams) { this.teams = teams; }
    public boolean teams() { return teams; }
    /**
     * The lower-cased name, for example "ffa". parse accepts it.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** Reads a mode from its id or one of its aliases, ignoring case; null if none matches. */
    public static Mode parse(String s) {
        if (s == null) return null;
        // Trimmed and lower-cased first, so " CTF " gives CTF. Unknown input yields null, not a
        // default.
        return switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "teams", "team", "tdm", "deathmatch"                  -> TEAMS;
            case "ffa", "free", "freeforall", "free-for-all"            -> FFA;
            case "ctf", "flag", "flags", "capture", "capturetheflag"    -> CTF;
            default         -> null;
        };
    }
}
