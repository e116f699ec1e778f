package ai.resourcepack.addons.cutscenes.play;

import ai.resourcepack.addons.cutscenes.CutscenesPlugin;
import ai.resourcepack.addons.cutscenes.text.Text;
import ai.resourcepack.addons.cutscenes.util.Looks;
import ai.resourcepack.addons.cutscenes.util.MobLooks;
import ai.resourcepack.addons.cutscenes.wire.SceneWire;
import ai.resourcepack.engine.RPEnginePlugin;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.EntityInfo;
import ai.resourcepack.engine.api.ItemOptions;
import ai.resourcepack.engine.api.Keyframe;
import ai.resourcepack.engine.api.MobState;
import ai.resourcepack.engine.api.Puppet;
import ai.resourcepack.engine.api.PuppetAnimation;
import ai.resourcepack.engine.api.PuppetOptions;
import ai.resourcepack.engine.api.VehicleInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fox;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sittable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

/**
 * Everything an actor becomes once the scene is on the ground.
 *
 * <p>Three things can be an actor:</p>
 * <ul>
 *   <li><b>{@link Figure}</b> - a player figure wearing a scene skin, or the skin
 *       of a viewer on the server, stood up as an RP Engine puppet.</li>
 *   <li><b>{@link Hosted}</b> - a studio model, a mob, a vehicle or an item, drawn
 *       on one item display host.</li>
 *   <li><b>{@link Vanilla}</b> - a vanilla entity, held still with
 *       {@code setAI(false)} when it is living.</li>
 * </ul>
 */
final class Cast {

    private Cast() {}

    /**
     * What an actor is offered: enough to spawn one, find a seat, and stand one
     * where the maths says.
     */
    interface Context {
        CutscenesPlugin plugin();
        SceneWire.Scene scene();
        World world();
        Location at(double[] pos, double yaw, double pitch);
        List<Player> viewers();
        List<Player> audience(SceneWire.Actor actor);
        Player viewerInSlot(int slot);
        ActorClock.Lengths lengths();
        double[] seat(SceneWire.Actor driver, int seat);
    }

    /**
     * Chooses what an actor is, from its kind in the scene file, or null for a
     * kind that is not known.
     */
    static Member of(Context ctx, SceneWire.Actor actor) {
        // A null kind is matched as "" so the switch cannot throw. Callers must handle the null
        // returned for an unknown kind.
        return switch (actor.kind == null ? "" : actor.kind) {
            case "npc", "viewer" -> new Figure(ctx, actor);
            case "vanilla" -> new Vanilla(ctx, actor);
            case "mob", "model", "vehicle", "item" -> new Hosted(ctx, actor);
            default -> null;
        };
    }

    /**
     * Where an actor is at {@code t}. A rider is carried by whatever vehicle it
     * last boarded. With no ride, or one whose vehicle is missing, is the actor
     * itself, or has no pose, the actor keeps its own path.
     */
    static Sampler.Pose pose(Context ctx, SceneWire.Actor actor, double t) {
        SceneWire.Clip ride = ActorClock.latestOf(actor, "ride", null, t);
        if (ride != null && ride.id != null && !ride.id.isEmpty()) {
            SceneWire.Actor vehicle = Sampler.actor(ctx.scene(), ride.id);
            // An actor riding itself keeps its own path.
            if (vehicle != null && vehicle != actor) {
                // The vehicle is placed on its own path. Its own ride is not followed, so a
                // vehicle that is itself riding does not carry its riders along.
                Sampler.Pose v = Sampler.actorPose(vehicle, t);
                if (v != null) {
                    // A null or non-positive vehicle scale counts as 1. A ride with no seat takes
                    // seat 0.
                    double scale = vehicle.scale != null && vehicle.scale > 0 ? vehicle.scale : 1.0;
                    return ActorClock.seatPose(v, ctx.seat(vehicle, ride.seat == null ? 0 : ride.seat), scale);
                }
            }
        }
        return Sampler.actorPose(actor, t);
    }

    abstract static class Member {

        final Context ctx;
        final SceneWire.Actor actor;
        final RPEnginePlugin engine;
        /** Set once spawning has gone wrong, so a bad actor does not retry every tick. */
        boolean failed;

        Member(Context ctx, SceneWire.Actor actor) {
            this.ctx = ctx;
            this.actor = actor;
            this.engine = ctx.plugin().engine();
        }

        /**
         * Brings the actor to its state at {@code t}: spawns it if it has come on,
         * despawns it if it has left, and otherwise updates it in place.
         *
         * <p>An actor that has not entered counts as gone rather than frozen.</p>
         */
        final void update(int t, boolean jumped) {
            // An actor that is not present gets no pose, so it is despawned rather than left
            // standing.
            boolean present = Sampler.actorPresent(actor, t);
            Sampler.Pose pose = present ? Cast.pose(ctx, actor, t) : null;
            if (pose == null) {
                if (spawned()) {
                    despawn();
                }
                return;
            }
            Location at = ctx.at(pose.pos(), pose.yaw(), pose.pitch());
            boolean fresh = false;
            if (!spawned()) {
                // Nothing in this class clears failed, so an actor whose spawn failed stays off
                // for the life of this member.
                if (failed) {
                    return;
                }
                if (!spawn(at)) {
                    failed = true;
                    return;
                }
                fresh = true;
            }
            // The first tick after a spawn is treated like a jump, so it is placed without
            // interpolation and every cached state is resent.
            tick(t, at, fresh || jumped);
        }

        abstract boolean spawned();

        /** Brings the actor into play at {@code at}, returning false if it could not be. */
        abstract boolean spawn(Location at);

        /**
         * Called only while spawned. On a snap the actor is placed hard, with no glide, and every
         * value it caches is sent again.
         */
        abstract void tick(int t, Location at, boolean snap);

        abstract void despawn();

        /** The anchor entity, or null while the actor is not spawned. */
        abstract org.bukkit.entity.Entity entity();

        abstract Location location();
    }

    /**
     * A player figure, stood up as an RP Engine puppet.
     */
    static final class Figure extends Member {

        private Puppet puppet;
        private ActorClock.Showing showing;
        private Float lookYaw;
        private Float lookPitch;
        private SceneWire.Clip mainHand;
        private SceneWire.Clip offHand;
        private String name;
        /** Forces the name to be sent on the first tick after spawning. */
        private boolean firstName = true;
        /** The viewer worn, when the actor is pulled in from the audience. */
        private Player viewer;
        /** The last glow state put on the puppet, so a change is sent and a still one is not. */
        private Boolean puppetGlow;

        Figure(Context ctx, SceneWire.Actor actor) {
            super(ctx, actor);
        }

        @Override boolean spawned() {
            return puppet != null && puppet.isValid();
        }

        @Override boolean spawn(Location at) {
            if (!engine.puppets().available()) {
                ctx.plugin().getLogger().warning("Actor " + actor.id + " is a player figure, and RP Engine"
                    + " cannot stand puppets up here (it needs Minecraft 1.21.4+ with emotes.rigs on).");
                return false;
            }
            viewer = null;
            String skin;
            if ("viewer".equals(actor.kind)) {
                // A viewer actor with no slot takes slot 0. An empty slot without the "stand_in"
                // fallback fails the spawn.
                Player who = ctx.viewerInSlot(actor.slot == null ? 0 : actor.slot);
                if (who != null) {
                    // A viewer actor wears the skin of the viewer in its slot.
                    skin = engine.puppets().skinOf(who.getUniqueId());
                    viewer = who;
                } else if ("stand_in".equals(actor.viewerFallback)) {
                    skin = ctx.plugin().skins().keyFor(ctx.scene(), actor);
                } else {
                    return false;
                }
            } else {
                skin = ctx.plugin().skins().keyFor(ctx.scene(), actor);
            }
            List<Player> audience = ctx.audience(actor);
            PuppetOptions.Builder b = PuppetOptions.builder().skin(skin).audience(audience);
            if (actor.skin != null && actor.skin.slim) {
                b.slim(true);  // a slim skin must not get the wide arms
            }
            // The spawn tag is taken at t=0 whatever the spawn tick is. The first tick resends the
            // name for the real t, which is why firstName starts true.
            String tag = nameShown(actor, 0.0);
            if (tag != null) {
                b.name(Text.colour(tag));
            }
            Optional<Puppet> made = engine.puppets().spawn(at, b.build());
            if (made.isEmpty()) {
                return false;
            }
            // Cached state is cleared so the first tick after this spawn sends everything to the
            // new puppet.
            puppet = made.get();
            showing = null;
            mainHand = null;
            offHand = null;
            lookYaw = null;
            lookPitch = null;
            firstName = true;
            return true;
        }

        @Override void tick(int t, Location at, boolean snap) {
            // A snap moves in 0 ticks; otherwise the puppet glides over 2.
            puppet.move(at, snap ? 0 : 2);
            ActorClock.Showing now = ActorClock.figureAt(actor, t, ctx.lengths());
            // Going from some showing to none counts as a change, so the puppet is sent to rest.
            boolean change = snap || (now == null ? showing != null : !now.sameAs(showing));
            if (change) {
                play(now);
            } else if (now != null && now.gait() && actor.strideMatch) {
                // Keeps a walking gait in step with the scene clock.
                puppet.seek(now.seconds());
            }
            showing = now;

            // The head look is only resent when it moves by more than a small margin.
            Sampler.Angles look = Sampler.headLook(ctx.scene(), actor, t);
            Float y = look == null ? null : (float) look.yaw();
            Float p = look == null ? null : (float) look.pitch();
            if (snap || differs(y, lookYaw) || differs(p, lookPitch)) {
                puppet.look(y, p);
                lookYaw = y;
                lookPitch = p;
            }

            // A hold clip shows its item; without one the hand falls back to what
            // the actor is standing with.
            SceneWire.Clip main = ActorClock.latestOf(actor, "hold", "main", t);
            // Clips are compared by identity, so any new hold clip counts as a change, even one
            // naming the same item.
            if (snap || main != mainHand) {
                puppet.hold(false, main != null ? held(main) : standing(false));
                mainHand = main;
            }
            SceneWire.Clip off = ActorClock.latestOf(actor, "hold", "off", t);
            if (snap || off != offHand) {
                puppet.hold(true, off != null ? held(off) : standing(true));
                offHand = off;
            }

            String n = nameShown(actor, t);
            // firstName forces a send even when the name is null. That clears the t=0 tag given at
            // spawn.
            if (firstName || !Objects.equals(n, name)) {
                puppet.name(n == null ? null : Text.colour(n));
                name = n;
                firstName = false;
            }

            boolean glow = ActorClock.latestOf(actor, "glow", null, t) != null;
            // puppetGlow starts null so the first tick always sets glow.
            if (snap || puppetGlow == null || puppetGlow != glow) {
                puppet.glow(glow);
                puppetGlow = glow;
            }
        }

        private void play(ActorClock.Showing now) {
            if (now == null) {
                puppet.rest(4);
                return;
            }
            // Use the clip's own blend, falling back to 4 ticks.
            int blend = now.clip() != null && now.clip().blend != null
                ? Math.max(0, now.clip().blend) : 4;
            if (now.emote() != null) {
                // An emote the puppet cannot play leaves it resting rather than holding the old
                // animation.
                if (!puppet.play(now.emote(), now.seconds(), now.speed(), now.loop(), blend)) {
                    puppet.rest(blend);
                }
            } else if (now.clip() != null && now.clip().pose != null) {
                puppet.play(animation(now.clip().pose, now.loop()), now.seconds(), now.speed(), blend);
            }
        }

        private ItemStack held(SceneWire.Clip c) {
            // A hold id whose item is not installed reads as an empty hand.
            return c == null || c.id == null || c.id.isBlank()
                ? null : Looks.stack(engine, c.id).orElse(null);
        }

        private ItemStack standing(boolean off) {
            // An actor wearing a viewer can hold what that viewer is holding.
            if (actor.viewerItems && viewer != null && viewer.isOnline()) {
                ItemStack own = off ? viewer.getInventory().getItemInOffHand()
                    : viewer.getInventory().getItemInMainHand();
                // An empty hand reads as air, and then the actor's own equipment is used. The
                // clone keeps the puppet off the viewer's own stack.
                if (!own.getType().isAir()) {
                    return own.clone();
                }
            }
            return equipped(engine, actor, off ? "offHand" : "mainHand");
        }

        private static boolean differs(Float a, Float b) {
            if (a == null || b == null) {
                // With one side null this is true, and with both null it is false. Only two
                // present angles are compared against the 0.05 margin.
                return a != b;
            }
            return Math.abs(a - b) > 0.05f;
        }

        @Override void despawn() {
            if (puppet != null) {
                puppet.remove();
            }
            puppet = null;
            showing = null;
        }

        @Override org.bukkit.entity.Entity entity() {
            return spawned() ? puppet.anchor().orElse(null) : null;
        }

        @Override Location location() {
            return spawned() ? puppet.location() : null;
        }
    }

    /** The name an actor shows at {@code t}, or null when its name is never visible. */
    static String nameShown(SceneWire.Actor actor, double t) {
        return "never".equals(actor.nameVisible) ? null : ActorClock.nameAt(actor, t);
    }

    /** Whatever an actor's equipment slot names, as an item stack. */
    static ItemStack equipped(RPEnginePlugin engine, SceneWire.Actor actor, String slot) {
        SceneWire.Equipment e = actor.equipment;
        if (e == null) {
            return null;
        }
        String id = switch (slot) {
            case "head" -> e.head;
            case "chest" -> e.chest;
            case "legs" -> e.legs;
            case "feet" -> e.feet;
            case "mainHand" -> e.mainHand;
            case "offHand" -> e.offHand;
            default -> null;
        };
        // Ids are trimmed, and a blank id gives an empty slot.
        return id == null || id.isBlank() ? null : Looks.stack(engine, id.trim()).orElse(null);
    }

    /**
     * The recorded pose as a puppet animation. Bone and root channels are copied
     * across as recorded, keyframes keep their interpolation, and frames with
     * fewer than three values are dropped.
     */
    static PuppetAnimation animation(SceneWire.Pose pose, boolean loop) {
        Map<String, Map<String, List<Keyframe>>> bones = new LinkedHashMap<>();
        if (pose.animators != null) {
            for (Map.Entry<String, Map<String, List<SceneWire.Keyframe>>> bone : pose.animators.entrySet()) {
                Map<String, List<Keyframe>> channels = new LinkedHashMap<>();
                if (bone.getValue() != null) {
                    for (Map.Entry<String, List<SceneWire.Keyframe>> ch : bone.getValue().entrySet()) {
                        channels.put(ch.getKey(), frames(ch.getValue()));
                    }
                }
                bones.put(bone.getKey(), channels);
            }
        }
        Map<String, List<Keyframe>> root = null;
        if (pose.root != null) {
            root = new LinkedHashMap<>();
            for (Map.Entry<String, List<SceneWire.Keyframe>> ch : pose.root.entrySet()) {
                root.put(ch.getKey(), frames(ch.getValue()));
            }
        }
        return new PuppetAnimation(bones, root, pose.length, loop);
    }

    private static List<Keyframe> frames(List<SceneWire.Keyframe> in) {
        List<Keyframe> out = new ArrayList<>();
        if (in == null) {
            return out;
        }
        for (SceneWire.Keyframe k : in) {
            // Values are cloned so the animation does not share arrays with the scene data.
            if (k != null && k.value != null && k.value.length >= 3) {
                out.add(new Keyframe(k.time, k.value.clone(), k.interpolation));
            }
        }
        return out;
    }

    /**
     * Anything the server can draw from its own content, on one item display host.
     *
     * <p>A bound model is animated through RP Engine's {@code bind} and
     * {@code animate}; anything else is shown as the host's item.</p>
     */
    static final class Hosted extends Member {

        private ItemDisplay host;
        private boolean bound;
        /** Degrees to turn the host by before it is drawn, from the mob's own carriage. */
        private float turn;
        private EntityInfo mob;
        private SceneWire.Clip animation;
        private Boolean glowing;

        Hosted(Context ctx, SceneWire.Actor actor) {
            super(ctx, actor);
        }

        @Override boolean spawned() {
            return host != null && host.isValid();
        }

        private float scale() {
            return actor.scale != null && actor.scale > 0 ? actor.scale.floatValue() : 1f;
        }

        @Override boolean spawn(Location at) {
            List<Player> audience = ctx.audience(actor);
            // On a first spawn, turn has not been read from the mob yet. The first tick snaps and
            // moves the host to its turned yaw.
            Location placed = turned(at);
            host = Stage.display(ctx.plugin(), placed, audience);
            bound = false;
            animation = null;
            glowing = null;
            String ref = actor.ref == null ? "" : actor.ref.trim();
            switch (actor.kind) {
                case "model" -> {
                    // A bare name is looked up in the studio namespace.
                    Optional<ContentId> id = ref.contains(":")
                        ? ContentId.parse(ref) : ContentId.of("studio", ref.toLowerCase(Locale.ROOT));
                    if (id.isPresent()) {
                        bound = engine.models().bind(host, id.get(), scale(), audience);
                    }
                    // The item fallback is only tried for bare refs. A namespaced ref that fails
                    // to bind draws nothing.
                    if (!bound && !ref.contains(":")) {
                        // Not a model it has, so it might be an item it can give out.
                        engine.models().itemFor(ref, ItemOptions.defaults()).ifPresent(this::show);
                    }
                }
                case "mob" -> {
                    mob = ContentId.parse(ref).flatMap(id -> engine.mobs().info(id)).orElse(null);
                    if (mob != null) {
                        // The mob's own turn is added to the host's yaw.
                        turn = mob.turn();
                        // The actor scale and the mob's own scale multiply. For example, 2 × 0.5
                        // draws the mob at 1. A mob scale of 0 or below counts as 1.
                        float k = scale() * (mob.scale() > 0 ? mob.scale() : 1f);
                        if (mob.model().isPresent()) {
                            bound = engine.models().bind(host, mob.model().get(), k, audience);
                        } else {
                            mob.carrier().ifPresent(c -> show(Looks.carrier(c), k));
                        }
                    }
                }
                case "vehicle" -> {
                    VehicleInfo v = ContentId.parse(ref).flatMap(id -> engine.vehicles().info(id)).orElse(null);
                    if (v != null) {
                        float k = scale() * (float) (v.scale() > 0 ? v.scale() : 1);
                        if (v.model().isPresent()) {
                            bound = engine.models().bind(host, v.model().get(), k, audience);
                        } else {
                            v.carrier().ifPresent(c -> show(Looks.carrier(c), k));
                        }
                    }
                }
                case "item" -> Looks.stack(engine, ref).ifPresent(this::show);
                default -> { }
            }
            // Spawn still returns true here, so an actor that draws nothing keeps an empty host
            // and is never retried or marked failed.
            if (!bound && host.getItemStack().getType().isAir()) {
                // Nothing on this server draws what the scene asked for: say so in the log.
                ctx.plugin().getLogger().warning("Actor " + actor.id + ": nothing on this server"
                    + " draws " + actor.kind + " '" + ref + "'.");
            }
            return true;
        }

        private void show(ItemStack stack) {
            show(stack, scale());
        }

        private void show(ItemStack stack, float k) {
            host.setItemStack(stack);
            Transformation t = host.getTransformation();
            host.setTransformation(new Transformation(t.getTranslation(), t.getLeftRotation(),
                new Vector3f(k, k, k), t.getRightRotation()));
        }

        private Location turned(Location at) {
            Location l = at.clone();
            // turn is 0 unless a mob set it.
            l.setYaw(at.getYaw() + turn);
            if (!"item".equals(actor.kind)) {
                // A prop stands upright whatever path said; an item carries its pitch.
                l.setPitch(0f);
            }
            return l;
        }

        @Override void tick(int t, Location at, boolean snap) {
            Location to = turned(at);
            if (snap) {
                // A jump is a teleport: cancel the glide before setting the place,
                // or the renderer interpolates across the cut.
                Stage.glide(host, 0);
                engine.models().move(host, to, 0);
                Stage.glide(host, 2);
            } else {
                engine.models().move(host, to, 2);
            }
            if (bound) {
                SceneWire.Clip a = ActorClock.animationAt(actor, t);
                if (snap || a != animation) {
                    String name = animationName(a);
                    if (name == null) {
                        engine.models().stopAnimating(host);
                    } else {
                        engine.models().animate(host, name);
                        // Seeking is only needed on a snap that lands partway through a clip.
                        // Ticks become seconds at 20 per tick, scaled by the clip speed. For
                        // example, a jump to t=70 into a clip that started at t=30 with speed 1.5
                        // seeks to 40 / 20 × 1.5 = 3.0 s.
                        if (snap && a != null && t > a.t) {
                            engine.models().seek(host, (t - a.t) / 20.0 * (a.speed == null ? 1.0 : a.speed));
                        }
                    }
                    animation = a;
                }
            }
            SceneWire.Clip glow = ActorClock.latestOf(actor, "glow", null, t);
            boolean on = glow != null;
            // glowing starts null so the first tick always sets it.
            if (glowing == null || glowing != on) {
                host.setGlowing(on);
                glowing = on;
            }
        }

        private String animationName(SceneWire.Clip a) {
            // Between clips the actor plays its base animation, if it has one.
            if (a == null) {
                // A null or blank base also gives null, and the model stops animating.
                return actor.base != null && !actor.base.isBlank() ? actor.base : null;
            }
            String id = a.id;
            if (id == null || id.isEmpty()) {
                return null;
            }
            if ("state".equals(a.kind) && mob != null) {
                // A state clip names a MobState, which the mob's own table turns
                // into a clip name.
                try {
                    // State names are matched in upper case. A name that is not a MobState gives
                    // null, which stops the animation.
                    return mob.animations().get(MobState.valueOf(id.toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
            return id;
        }

        @Override void despawn() {
            if (host != null) {
                if (bound) {
                    engine.models().unbind(host);
                }
                host.remove();
            }
            host = null;
        }

        @Override org.bukkit.entity.Entity entity() {
            return spawned() ? host : null;
        }

        @Override Location location() {
            return spawned() ? host.getLocation() : null;
        }
    }

    /**
     * A vanilla entity spawned from the registry, held still with
     * {@code setAI(false)} when it is living. Players cannot be spawned this way.
     */
    static final class Vanilla extends Member {

        private Entity entity;
        private SceneWire.Clip mainHand;
        private SceneWire.Clip offHand;
        private String name;
        private Boolean glowing;
        private Boolean resting;

        Vanilla(Context ctx, SceneWire.Actor actor) {
            super(ctx, actor);
        }

        @Override boolean spawned() {
            return entity != null && entity.isValid();
        }

        @Override boolean spawn(Location at) {
            // A null ref becomes "", and a ref with no namespace gets "minecraft:". For example,
            // "cow" becomes "minecraft:cow".
            NamespacedKey key = Looks.key(actor.ref == null ? "" : actor.ref.contains(":")
                ? actor.ref : "minecraft:" + actor.ref);
            EntityType type = key == null ? null : Registry.ENTITY_TYPE.get(key);
            // Players and types with no spawnable class are refused. That returns false, so the
            // member is marked failed.
            if (type == null || !type.isSpawnable() || type.getEntityClass() == null
                    || type == EntityType.PLAYER) {
                ctx.plugin().getLogger().warning("Actor " + actor.id + ": '" + actor.ref
                    + "' is not an entity this server can spawn.");
                return false;
            }
            List<Player> audience = ctx.audience(actor);
            Class<? extends Entity> cls = type.getEntityClass();
            // The setup runs inside the spawn callback, before the entity is added to the world,
            // so hiding it from everyone but the audience takes effect before anyone can see it.
            // With a null audience the entity stays visible to all.
            entity = at.getWorld().spawn(at, cls, e -> {
                // Not persistent, so a cutscene actor is not saved with its chunk.
                e.setPersistent(false);
                // Tagged as a cutscene actor.
                e.addScoreboardTag("rpecutscenes");
                e.setSilent(!actor.sounds);
                e.setInvulnerable(true);
                // No gravity, so it stays where the path puts it.
                e.setGravity(false);
                if (audience != null) {
                    e.setVisibleByDefault(false);
                }
                if (actor.onFire) {
                    e.setVisualFire(true);
                }
                if (e instanceof LivingEntity living) {
                    living.setAI(false);
                    // Not despawned for being far from players.
                    living.setRemoveWhenFarAway(false);
                    living.setCollidable(false);
                    living.setCanPickupItems(false);
                    if (actor.invisible) {
                        living.setInvisible(true);
                    }
                    wear(living);
                }
                if (e instanceof Mob m) {
                    m.setTarget(null);
                }
                if (actor.baby && e instanceof Ageable a) {
                    a.setBaby();
                    // Age locked so the baby stays a baby for the scene.
                    if (e instanceof Breedable b) {
                        b.setAgeLock(true);
                    }
                }
                // The variant is applied in the same spawn callback.
                MobLooks.apply(e, actor.variant, ctx.plugin().getLogger(), actor.id);
            });
            // Showing is done after spawning, since the hidden-by-default flag was set in the
            // callback.
            if (audience != null) {
                for (Player p : audience) {
                    p.showEntity(ctx.plugin(), entity);
                }
            }
            // Cached state is cleared so the first tick sets hands, name, glow and stance on the
            // new entity.
            mainHand = null;
            offHand = null;
            name = null;
            glowing = null;
            resting = null;
            return true;
        }

        private void wear(LivingEntity living) {
            EntityEquipment eq = living.getEquipment();
            if (eq == null || actor.equipment == null) {
                return;
            }
            eq.setHelmet(equipped(engine, actor, "head"));
            eq.setChestplate(equipped(engine, actor, "chest"));
            eq.setLeggings(equipped(engine, actor, "legs"));
            eq.setBoots(equipped(engine, actor, "feet"));
        }

        @Override void tick(int t, Location at, boolean snap) {
            Stage.move(entity, at);

            // Swings and hurts fire once, on the tick their clip starts.
            for (SceneWire.Clip c : startingNow(t)) {
                // The entity's kind does not change, so a non-living entity skips every starting
                // clip at once.
                if (!(entity instanceof LivingEntity living)) {
                    break;
                }
                if ("swing".equals(c.kind)) {
                    if ("off".equals(c.hand)) {
                        living.swingOffHand();
                    } else {
                        living.swingMainHand();
                    }
                } else if ("hurt".equals(c.kind)) {
                    try {
                        // An older server throws NoSuchMethodError here, and the hurt is skipped.
                        living.playHurtAnimation(at.getYaw());
                    } catch (NoSuchMethodError ignored) {
                        // Not available on older servers.
                    }
                }
            }

            if (entity instanceof LivingEntity living && living.getEquipment() != null) {
                EntityEquipment eq = living.getEquipment();
                SceneWire.Clip main = ActorClock.latestOf(actor, "hold", "main", t);
                if (snap || main != mainHand) {
                    eq.setItemInMainHand(main != null ? held(main) : equipped(engine, actor, "mainHand"));
                    mainHand = main;
                }
                SceneWire.Clip off = ActorClock.latestOf(actor, "hold", "off", t);
                if (snap || off != offHand) {
                    eq.setItemInOffHand(off != null ? held(off) : equipped(engine, actor, "offHand"));
                    offHand = off;
                }
            }

            String n = ActorClock.nameAt(actor, t);
            if (snap || !Objects.equals(n, name)) {
                entity.setCustomName(n == null ? null : Text.colour(n));
                // The name is stored even when nameVisible is "never"; only its display is turned
                // off. Figures drop the name entirely in that case.
                entity.setCustomNameVisible(n != null && !"never".equals(actor.nameVisible));
                name = n;
            }

            if (actor.stance != null) {
                // The actor counts as still below a path speed of 0.4. resting starts null so the
                // stance is applied on the first tick. A fox can sit or sleep; other Sittable
                // entities can only sit.
                boolean still = Sampler.pathSpeed(actor.path, t, actor.smooth) < 0.4;
                if (resting == null || resting != still) {
                    if (entity instanceof Fox f) {
                        f.setSitting(still && "sit".equals(actor.stance));
                        f.setSleeping(still && "sleep".equals(actor.stance));
                    } else if (entity instanceof Sittable s) {
                        s.setSitting(still && "sit".equals(actor.stance));
                    }
                    resting = still;
                }
            }

            boolean on = ActorClock.latestOf(actor, "glow", null, t) != null;
            if (glowing == null || glowing != on) {
                entity.setGlowing(on);
                glowing = on;
            }
        }

        private List<SceneWire.Clip> startingNow(int t) {
            List<SceneWire.Clip> out = new ArrayList<>();
            if (actor.clips == null) {
                return out;
            }
            for (SceneWire.Clip c : actor.clips) {
                // Only a clip whose start equals t exactly fires. A jump that passes a clip's
                // start does not swing or hurt.
                if (c != null && c.t == t) {
                    out.add(c);
                }
            }
            return out;
        }

        private ItemStack held(SceneWire.Clip c) {
            return c == null || c.id == null || c.id.isBlank()
                ? null : Looks.stack(engine, c.id).orElse(null);
        }

        @Override void despawn() {
            if (entity != null) {
                entity.remove();
            }
            entity = null;
        }

        @Override org.bukkit.entity.Entity entity() {
            return spawned() ? entity : null;
        }

        @Override Location location() {
            return spawned() ? entity.getLocation() : null;
        }
    }
}
