/*
 * Plain data holders for a cutscene and its surroundings, with public fields and no logic. Scene
 * is the root. It holds the area, settings and time-keyed lists of actors, cameras, shots, screen
 * items, events and markers, and those entries refer to one another by string ids. Snapshot
 * describes a captured region with its blocks and scenery. Catalogue lists the content an editor
 * can pick from. Looks fills ItemLook from a live item stack, and MobLooks applies Actor.variant
 * to an entity. Boxed fields (Integer, Double, Boolean, Float) can stay null to mean "not given",
 * unlike the primitives, which default to 0 or false.
 */
package ai.resourcepack.addons.cutscenes.wire;

import java.util.List;
import java.util.Map;

public final class SceneWire {
    private SceneWire() {}

    public static final class Scene {
        /**
         * A format number kept alongside the data, separate from the scene id.
         */
        public int format;
        public String id;
        public String name;
        public Area area;
        // in ticks
        public int length;
        public Settings settings;
        public List<Actor> actors;
        public List<Camera> cameras;
        public List<Shot> shots;
        public List<ScreenItem> screen;
        public List<SceneEvent> events;
        public List<Marker> markers;
    }

    /** The scene's volume in a world. */
    public static final class Area {
        public String world;
        /** int[3] lowest corner. */
        public int[] min;
        /** int[3] highest corner. */
        public int[] max;
    }

    public static final class Settings {
        public String skip, skipMode;
        public boolean hideOthers, letterbox, freezeTime;
        public String end;
        public Placement endPosition, anchor;
        public boolean anchorTurn;
        public After after;
        /**
         * These are boxed so that an unset viewer-slot count or time stays distinguishable from an
         * explicit 0.
         */
        public Integer viewerSlots, time;
        public List<Trigger> triggers;
    }

    public static final class Trigger {
        public String kind;
        /**
         * A trigger carries both a box region and an optional radius. Each is filled only when the
         * trigger's kind uses it, so code reading them must handle null.
         */
        public Box region;
        public String value;
        public Integer cooldown;
        public String at;
        public boolean once;
        public String who;
        public Double radius;
        public String permission;
    }

    public static final class Box {
        /** double[3] lowest corner. */
        public double[] min;
        /** double[3] highest corner. */
        public double[] max;
    }

    /** A position with a facing. */
    public static final class Placement {
        /** double[3]. */
        public double[] pos;
        public float yaw, pitch;
    }

    /** What happens when the scene ends. */
    public static final class After {
        /** Another cutscene to start. */
        public String scene;
        public List<String> commands;
        /**
         * A plain boolean, so a missing value reads as false.
         */
        public boolean always;
    }

    public static final class Actor {
        public String id, name, kind, ref;
        public Skin skin;
        public Integer slot;
        public String nameTag, audience;
        /**
         * Spawn is a primitive and defaults to 0 when omitted. Despawn is boxed, so null means no
         * despawn time was set.
         */
        public int spawn;
        public Integer despawn;
        public Double scale;
        public boolean smooth, facePath;
        public List<Key> path;
        public Equipment equipment;
        public String stance, base;
        public boolean strideMatch, baby, onFire, invisible, sounds;
        /**
         * Free text resolved by MobLooks.apply: lowercased, spaces turned into underscores, then
         * matched as a registry key, an enum name, or for a slime a size number. A text that does
         * not fit is warned about, not rejected.
         */
        public String variant;
        public String nameVisible;
        public String viewerFallback;
        public boolean viewerItems;
        public String gait;
        public List<Look> look;
        public List<Clip> clips;
    }

    public static final class Equipment {
        public String head, chest, legs, feet, mainHand, offHand;
    }

    /** A skin by player name or PNG; slim = Alex model. */
    public static final class Skin {
        public String player;
        public String png;
        public boolean slim;
    }

    public static final class Key {
        /**
         * The clock position of this path point. Path lists pair each t with a position, a facing
         * and an ease name.
         */
        public int t;
        /** double[3]. */
        public double[] pos;
        public float yaw, pitch;
        public String ease;
    }

    public static final class Look {
        public int t;
        public String target;
        /**
         * Boxed so that a look entry can give only a target, or only one of yaw and pitch.
         */
        public Float yaw, pitch;
    }

    public static final class Clip {
        public int t;
        public String kind, id, hand;
        public Integer length, blend, seat, count;
        public Double speed, volume, pitch, spread;
        /**
         * A Boolean, so "not stated" stays distinct from an explicit false.
         */
        public Boolean loop;
        public double[] offset;
        public String text;
        public Pose pose;
    }

    /** A recorded pose: keyframed animators plus the root's keyframes. */
    public static final class Pose {
        public double length;
        public boolean loop;
        /**
         * Two map levels, each keyed by a string, lead to a keyframe list. The root map holds
         * keyframes with one map level less.
         */
        public Map<String, Map<String, List<Keyframe>>> animators;
        public Map<String, List<Keyframe>> root;
    }

    public static final class Keyframe {
        public double time;
        /**
         * A float array whose length is set by the data, not fixed by this class.
         */
        public float[] value;
        public String interpolation;
    }

    public static final class Camera {
        public String id, name;
        public boolean smooth;
        public List<Key> path;
        public List<CameraTarget> target;
        public List<Zoom> zoom;
        public List<Shake> shake;
    }

    public static final class CameraTarget {
        public int t;
        public String actor, mode;
        public double[] offset;
        public Double height;
        public Integer lag;
    }

    public static final class Zoom {
        public int t;
        public double value;
        public String ease;
    }

    public static final class Shake {
        public int t, length;
        public double strength;
    }

    public static final class Shot {
        public int t;
        public String camera;
        /**
         * Boxed, so a shot with no blend value gives null here rather than 0.
         */
        public Integer blend;
    }

    public static final class ScreenItem {
        public int t;
        public String kind, id, text, subtitle, speaker, voice, color;
        public Integer hold;
        public Integer length;
        public boolean typewriter, pause;
        public Map<String, String> values;
        // overrides per locale
        public Map<String, Translation> translations;
    }

    /** Texts for one locale. */
    public static final class Translation {
        public String text, subtitle, speaker;
    }

    public static final class SceneEvent {
        public int t;
        public String kind, id, text, value, condition, then, orElse;
        public double[] pos;
        public Double volume, pitch, spread, speed;
        public Integer count, length, level;
        public Float yaw;
        public boolean breaks;
    }

    /** A named mark on the scene's clock. */
    public static final class Marker {
        public int t;
        public String name;
    }

    public static final class Snapshot {
        public int format;
        public int[] size;
        public int[] origin;
        public List<String> palette;
        /**
         * The blocks arrive as one encoded string read against the palette list, and biomeCells
         * relates to the biomes list in a similar way.
         */
        public String blocks;
        public List<String> biomes;
        public String biomeCells;
        public List<BlockEntity> blockEntities;
        public List<Scenery> scenery;
        public String minecraftVersion;
        public int dayTime;
    }

    /** A snapshotted block entity inside the region. */
    public static final class BlockEntity {
        public int[] pos;
        public List<String> lines;
        public String owner;
        public String item;
    }

    /** One scenery entity. */
    public static final class Scenery {
        public String kind;
        public String ref;
        public ItemLook item;
        public double[] pos;
        public float yaw, pitch;
        public Double scale;
        public String facing;
    }

    /** An item's material and model handles. */
    public static final class ItemLook {
        /** Bukkit material key ("minecraft:diamond_sword"). */
        public String material;
        /**
         * Looks.of fills this from the item's model key, but only when the item has one and the
         * server supports the call.
         */
        public String itemModel;
        /**
         * Looks.of copies this list from the item's custom model data strings and leaves it null
         * when there are none.
         */
        public List<String> strings;
    }

    public static final class Catalogue {
        public List<CatalogueEmote> emotes;
        public List<CatalogueModel> models;
        public List<CatalogueEntry> vfx;
        public List<CatalogueSound> sounds;
        public List<CatalogueEntry> music;
        public List<CatalogueTransition> transitions;
        public List<CatalogueEntry> dialogs;
        public List<CatalogueEntry> huds;
        public List<CatalogueItem> items;
        public List<CataloguePlayer> players;
        public List<String> scenes;
        public SceneStats stats;
    }

    public static final class SceneStats {
        public int plays, finished, skipped, stopped, quit;
        /**
         * A list of seconds, separate from the plain counters beside it.
         */
        public List<Integer> skipSeconds;
        public String since;
    }

    public static final class CatalogueEntry {
        public String id, name;
    }

    public static final class CatalogueEmote {
        public String id, name;
        public double length;
        public boolean loop;
        public Map<String, Map<String, List<Keyframe>>> animators;
        public Map<String, List<Keyframe>> root;
    }

    public static final class CatalogueModel {
        public String id;
        public String kind, name;
        public ItemLook look;
        public Double scale, turn;
        public List<CatalogueAnimation> animations;
        public Map<String, String> states;
        /**
         * Each seat is a bare double array with no fixed length.
         */
        public List<double[]> seats;
    }

    public static final class CatalogueAnimation {
        public String name;
        public double length;
        public boolean loop;
    }

    public static final class CatalogueSound {
        public String id, event;
        public double length;
    }

    public static final class CatalogueTransition {
        public String id, name;
        /**
         * Three separate tick counts for a transition, one for each phase: in, hold and out.
         */
        public int inTicks, holdTicks, outTicks;
    }

    public static final class CatalogueItem {
        public String id, name;
        public ItemLook look;
    }

    public static final class CataloguePlayer {
        public String name;
        public String uuid;
        public String skin;
        public boolean slim;
    }
}
