package ai.resourcepack.addons.gokarts.race;

import ai.resourcepack.engine.api.Vehicle;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Mutable state for one racer. */
final class Racer {

    final UUID id;
    final String name;
    /**
     * Null for human racers; a non-null bot marks a bot racer.
     */
    final Bot bot;

    KartColour wanted;
    int satOut;
    boolean racing;
    KartColour colour;

    Vehicle kart;

    // Course progress.
    int lap;
    int next;
    int last;
    long lastGateTick;
    long lapStartTick;
    /**
     * -1 until the racer has a lap time.
     */
    long bestLap = -1L;

    boolean finished;
    long finishTicks;
    int place;
    int position;

    // Items.
    Item item;
    int itemUses;
    int stillTicks;
    long overdriveUntil;
    int roulette;
    int frozen;
    int respawnIn;
    long lastUse = -100L;
    boolean jumped;

    // Banner + how long it has left.
    String banner;
    int bannerTicks;

    // Sub-line readout + how long it has left.
    String subline = "";
    int sublineTicks;

    /**
     * NaN and -1 mean no gap has been measured and no gate has been used for one yet.
     */
    double lastGap = Double.NaN;
    int lastGapGate = -1;
    int wrongTicks;

    Racer(Player p) {
        this(p.getUniqueId(), p.getName(), null);
    }

    Racer(UUID id, String name, Bot bot) {
        this.id = id;
        this.name = name;
        this.bot = bot;
    }

    Player player() {
        // Always null for bots; for humans it is also null while the player is offline.
        return bot == null ? Bukkit.getPlayer(id) : null;
    }

    boolean isBot() {
        return bot != null;
    }

    /** Show a banner for a few ticks. */
    void banner(String glyph, int ticks) {
        banner = glyph;
        bannerTicks = ticks;
    }

    /** Show a sub-line readout for a few ticks. */
    void subline(String text, int ticks) {
        subline = text;
        sublineTicks = ticks;
    }

}
