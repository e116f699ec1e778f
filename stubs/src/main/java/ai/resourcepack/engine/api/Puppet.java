// Stand-in for RP Engine: a player-shaped figure the engine draws, anchored on an armour stand; what it does is printed.
package ai.resourcepack.engine.api;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

import ai.resourcepack.engine.RPEnginePlugin;
import standin.Out;

/**
 * Spawns an armour stand as the anchor and prints what the puppet does; only move, name, glow and
 * remove change that stand.
 */
public final class Puppet {
    private final RPEnginePlugin engine;
    private final int number;
    private final ArmorStand anchor;
    private String emote;
    private final String[] held = new String[2];

    Puppet(RPEnginePlugin engine, int number, Location at, PuppetOptions options) {
        this.engine = engine;
        this.number = number;
        this.anchor = at.getWorld().spawn(at, ArmorStand.class, a -> a.setCustomName(options.name()));
        say("stands up at " + Out.where(at) + " (skin " + options.skin() + (options.name() == null ? "" : ", name " + Out.plain(options.name())) + ")");
    }

    private void say(String what) {
        Out.print("engine> puppet " + number + " " + what);
    }

    public boolean isValid() { return anchor.isValid(); }
    public Optional<Entity> anchor() { return isValid() ? Optional.of(anchor) : Optional.empty(); }
    public Location location() { return anchor.getLocation(); }

    /** Glides to a place over the given ticks. */
    public void move(Location to, int ticks) {
        // The tick count is ignored here, so the anchor jumps straight to the target.
        anchor.moveTo(to);
    }

    /** Plays an emote the engine knows; false for an unknown one. */
    public boolean play(String emote, double seconds, double speed, boolean loop, int blend) {
        if (engine.emotes().info(emote).isEmpty()) return false;
        if (!emote.equals(this.emote)) say("plays " + emote + (loop ? " (loop)" : ""));
        this.emote = emote;
        return true;
    }

    public boolean play(PuppetAnimation animation, double seconds, double speed, int blend) {
        emote = null;
        say("plays a pose of " + animation.length() + " s");
        return true;
    }

    public void rest(int blend) {
        if (emote != null) say("rests");
        emote = null;
    }

    /**
     * Both bodies are empty, so seeking and looking change nothing.
     */
    public void seek(double seconds) { }
    public void look(Float yaw, Float pitch) { }

    public void hold(boolean offHand, ItemStack item) {
        String now = item == null ? null : item.getType().getKey().getKey();
        if (java.util.Objects.equals(now, held[offHand ? 1 : 0])) return;
        held[offHand ? 1 : 0] = now;
        say("holds " + (now == null ? "nothing" : now) + " in the " + (offHand ? "off" : "main") + " hand");
    }

    public void name(String name) {
        anchor.setCustomName(name);
        say("is named " + (name == null ? "nothing" : Out.plain(name)));
    }

    public void glow(boolean glow) {
        if (anchor.isGlowing() == glow) return;
        anchor.setGlowing(glow);
        say(glow ? "glows" : "stops glowing");
    }

    public void remove() {
        if (!anchor.isValid()) return;
        anchor.remove();
        say("is removed");
    }
}
