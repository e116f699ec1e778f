package ai.resourcepack.addons.portals.window;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Slab;

/**
 * What a block looks like: how to draw it (shape, a texture for each face,
 * tints, transparent cut-out texels), read from the client assets.
 *
 * Anything this cannot resolve falls back to a flat look in the block's map colour.
 */
public final class BlockLooks {

    // Shape kinds: how this block is drawn.
    public static final int CUBE = 0;        // solid cube from the face textures
    public static final int CUTOUT = 1;      // full cube, texels may be transparent (leaves, glass)
    public static final int CROSS = 2;       // two crossed planes through the middle (plants, flowers)
    public static final int LIQUID = 3;      // water/lava: top/side/bottom = surface/side/under
    public static final int SLAB_BOTTOM = 4;
    public static final int SLAB_TOP = 5;
    public static final int VINE = 6;        // thin wall planes; faces holds the NESW mask
    public static final int THIN = 7;        // a layer at most 3 pixels thick (pressure plate, carpet)

    /**
     * All the view needs, resolved once and cached: the shape, the top, side
     * and bottom textures, the axis, a shape-specific value (face mask for
     * vines, offset code for crosses) and the map colour.
     */
    public record Look(int shape, int[] top, int[] side, int[] bottom, char axis, int faces, int colour) {
        // Compares the texture contents rather than the array references; the colour is not part of identity.
        @Override
        public boolean equals(Object o) {
            // Equality and hashCode both leave out colour, which keeps them consistent with each
            // other for the interning map.
            return o instanceof Look l && l.shape == shape && l.axis == axis && l.faces == faces
                    && Arrays.equals(l.top, top) && Arrays.equals(l.side, side) && Arrays.equals(l.bottom, bottom);
        }

        @Override
        public int hashCode() {
            return ((shape * 31 + axis) * 31 + faces) * 31 + Arrays.hashCode(top) * 7 + Arrays.hashCode(side) * 3 + Arrays.hashCode(bottom);
        }
    }

    private final ClientAssets assets;
    private final Map<String, Optional<JsonObject>> models = new HashMap<>();
    private final Map<String, int[]> textures = new HashMap<>();
    private final Map<String, Look> looks = new HashMap<>();
    // One instance per distinct look.
    private final Map<Look, Look> interned = new HashMap<>();
    private int[] grassMap;
    private int[] foliageMap;

    public BlockLooks(ClientAssets assets) {
        this.assets = assets;
    }

    /** Forgets models, textures, looks, tints and colour maps. */
    public void reset() {
        models.clear();
        textures.clear();
        looks.clear();
        interned.clear();
        // The static offset table is kept.
        tints.clear();
        grassMap = null;
        foliageMap = null;
    }

    /** Offset kind per material, probed once and remembered. */
    private static final Map<Material, Integer> OFFSETS = new EnumMap<>(Material.class);
    private static boolean offsetsChecked;

    static int offsetCode(BlockData data) {
        Integer known = OFFSETS.get(data.getMaterial());
        if (known != null) return known;
        int code = probeOffset(data);
        // Fallback guesses are remembered too. OFFSETS is static, keyed by material alone, shared
        // by all instances and left untouched by reset().
        OFFSETS.put(data.getMaterial(), code);
        return code;
    }

    /**
     * Which offset the server applies to this material, read by calling the
     * block state's own getOffset on a set of sample positions. Falls back to
     * a name-based guess when reflection fails.
     */
    private static int probeOffset(BlockData data) {
        try {
            Object state = data.getClass().getMethod("getState").invoke(data);
            Class<?> posClass = Class.forName("net.minecraft.core.BlockPos");
            Constructor<?> pos = posClass.getConstructor(int.class, int.class, int.class);
            Method offset = null;
            for (Method m : state.getClass().getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals("getOffset") && p.length >= 1 && p[p.length - 1] == posClass) offset = m;
            }
            if (offset == null) return fallbackOffset(data);
            boolean vertical = false;
            boolean any = false;
            double maxH = 0;
            double[][] seen = new double[48][];
            for (int i = 0; i < 48; i++) {
                // Sample 0 is at x -811, z 129 and sample 47 is at x 928, z 2620, all at y 64.
                int x = i * 37 - 811, z = i * 53 + 129;
                Object at = pos.newInstance(x, 64, z);
                // The getOffset found takes either the position alone or one leading argument
                // before it, which is passed null.
                Object v = offset.getParameterCount() == 1 ? offset.invoke(state, at) : offset.invoke(state, (Object) null, at);
                double vx = v.getClass().getField("x").getDouble(v);
                double vy = v.getClass().getField("y").getDouble(v);
                double vz = v.getClass().getField("z").getDouble(v);
                seen[i] = new double[] { x, z, vx, vy, vz };
                if (vx != 0 || vy != 0 || vz != 0) any = true;
                if (vy != 0) vertical = true;
                maxH = Math.max(maxH, Math.max(Math.abs(vx), Math.abs(vz)));
            }
            if (!any) return OFFSET_NONE;
            // 0.13 lies between the two caps, 0.125 and 0.25, so any horizontal offset above 0.125
            // marks the full-size kind.
            int code = vertical ? OFFSET_XYZ : maxH > 0.13 ? OFFSET_XZ : OFFSET_XZ_SMALL;
            // Once per run, compare the local offset function with what the server
            // answered on the sampled positions and warn when they disagree.
            if (!offsetsChecked) {
                // The flag is static, so only the first material with a nonzero offset in the run
                // gets compared, whatever its kind.
                offsetsChecked = true;
                int wrong = 0;
                for (double[] s : seen) {
                    double[] mine = vanillaOffset((int) s[0], (int) s[1], code);
                    if (Math.abs(mine[0] - s[2]) > 0.001 || Math.abs(mine[1] - s[3]) > 0.001
                            || Math.abs(mine[2] - s[4]) > 0.001) wrong++;
                }
                if (wrong > 0) Bukkit.getLogger().warning("[Portals] This server nudges plants differently from the window ("
                        + wrong + " of 48 checked); plants seen through a portal may sit a little off.");
            }
            return code;
        } catch (Throwable t) {
            // Any Throwable from the reflective calls falls back to the name-based guess.
            return fallbackOffset(data);
        }
    }

    /* Only reached when reflection fails: a guess from the material's name and tags. */
    private static int fallbackOffset(BlockData data) {
        String name = data.getMaterial().getKey().getKey();
        if (name.contains("grass") || name.endsWith("fern")) return OFFSET_XYZ;
        if (Tag.FLOWERS.isTagged(data.getMaterial())) return OFFSET_XZ;
        return OFFSET_NONE;
    }

    /**
     * The position-seeded offset function, reproduced locally so it can be
     * checked against what the server reports.
     */
    static double[] vanillaOffset(int x, int z, int code) {
        // x * 3129871 is computed in int and wraps before it is widened to long. Doing it in long
        // would change every offset.
        long l = x * 3129871 ^ z * 116129781L;
        l = l * l * 42317861L + l * 11L;
        l >>= 16;
        double maxH = code == OFFSET_XZ_SMALL ? 0.125 : 0.25;
        // Each horizontal axis takes four bits of the hash. Nibble 0 gives (0/15 - 0.5) * 0.5 =
        // -0.25 and nibble 15 gives +0.25, then the value is clamped to maxH, so for the small
        // kind nibble 0 ends at -0.125.
        double ox = Math.max(-maxH, Math.min(maxH, ((l & 0xFL) / 15.0F - 0.5D) * 0.5D));
        // The vertical shift lies in -0.2..0: nibble 0 gives -0.2 and nibble 15 gives 0.
        double oy = code == OFFSET_XYZ ? (((l >> 4) & 0xFL) / 15.0F - 1.0D) * 0.2D : 0.0D;
        double oz = Math.max(-maxH, Math.min(maxH, (((l >> 8) & 0xFL) / 15.0F - 0.5D) * 0.5D));
        return new double[] { ox, oy, oz };
    }

    public static final int OFFSET_NONE = 0;
    public static final int OFFSET_XZ = 1;
    public static final int OFFSET_XYZ = 2;
    public static final int OFFSET_XZ_SMALL = 3;

    public ClientAssets assets() {
        return assets;
    }

    /** Air and the blocks that are never drawn. */
    public static boolean empty(BlockData data) {
        Material m = data.getMaterial();
        return m.isAir() || m == Material.BARRIER || m == Material.LIGHT || m == Material.STRUCTURE_VOID;
    }

    /**
     * The look of a block at a particular climate. The climate is first turned
     * into grass and foliage colours, and looks are cached by state and colours.
     */
    public Look of(BlockData data, double temperature, double humidity) {
        return of(data, colormap(true, temperature, humidity), colormap(false, temperature, humidity));
    }

    /** {@link #of(BlockData, double, double)}, with the climate already turned into colours. */
    public Look of(BlockData data, int[] tint) {
        // tint[0] is grass and tint[1] is foliage, as built by tint(World, ...).
        return of(data, tint[0], tint[1]);
    }

    private Look of(BlockData data, int grass, int foliage) {
        // The colours are part of the key even for untinted blocks, so each climate gets its own
        // entry, though interning lets the entries share an instance.
        String key = data.getAsString() + "|" + grass + "|" + foliage;
        Look known = looks.get(key);
        if (known != null) return known;
        // Identical looks share one instance.
        Look look = resolve(data, grass, foliage);
        // Colour is left out of equality, so looks that differ only in map colour collapse to
        // whichever instance was interned first and carry that instance's colour.
        look = interned.computeIfAbsent(look, l -> l);
        looks.put(key, look);
        return look;
    }

    /** The average colour of the top texture's opaque texels, or the map colour when there are none. */
    public static int average(Look look) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int c : look.top()) {
            // Texels with alpha of at least 128 count as opaque, the same line hasHoles() draws.
            if (c >>> 24 >= 128) {
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
                n++;
            }
        }
        if (n == 0) return look.colour();
        return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    /** A liquid look using the water's top and side, over the top of the block beneath it. */
    public Look liquidOver(Look water, Look bottom) {
        // Without a block beneath, the water's own top is used underneath. The result is interned
        // but not cached by state.
        int[] under = bottom == null ? water.top() : bottom.top();
        Look look = new Look(LIQUID, water.top(), water.side(), under, 'y', 0, water.colour());
        return interned.computeIfAbsent(look, l -> l);
    }

    private Look resolve(BlockData data, int grass, int foliage) {
        Material m = data.getMaterial();
        String name = m.getKey().getKey();
        int mapColour = data.getMapColor().asRGB();
        // A flat look built here is cached by of() under this state and climate. It stays in use
        // after the assets become ready, until reset().
        if (!assets.ready()) return flat(data, mapColour);

        if (m == Material.WATER || m == Material.BUBBLE_COLUMN) {
            // Still water texture with the default water tint.
            int[] t = tint(texture("block/water_still"), 0x3F76E4);
            return new Look(LIQUID, t, t, t, 'y', 0, mapColour);
        }
        if (m == Material.LAVA) {
            int[] t = texture("block/lava_still");
            return new Look(LIQUID, t, t, t, 'y', 0, mapColour);
        }

        List<JsonObject> parts = modelsFor(name, data);
        if (parts.isEmpty()) return flat(data, mapColour);
        // Only the first applying model is used.
        JsonObject model = parts.get(0);

        Map<String, String> vars = new HashMap<>();
        List<JsonObject> elements = new ArrayList<>();
        flatten(model, vars, elements);
        if (elements.isEmpty()) return flat(data, mapColour);

        int tintColour = tintFor(name, grass, foliage);

        // Vines and lichen: one texture, with a bit per attached side.
        if (data instanceof MultipleFacing mf
                && (name.contains("vine") || name.equals("glow_lichen") || name.equals("sculk_vein"))) {
            JsonObject face = firstFace(elements.get(0));
            int[] t = faceTexture(face, vars, tintColour);
            int bits = 0;
            if (mf.hasFace(BlockFace.NORTH)) bits |= 1;
            if (mf.hasFace(BlockFace.EAST)) bits |= 2;
            if (mf.hasFace(BlockFace.SOUTH)) bits |= 4;
            if (mf.hasFace(BlockFace.WEST)) bits |= 8;
            // An empty mask draws all four sides. North and west together give 1 | 8 = 9.
            if (bits == 0) bits = 0xF;
            return new Look(VINE, t, t, t, 'y', bits, mapColour);
        }

        // Anything with an element turned 45 degrees about y is a cross.
        for (JsonObject el : elements) {
            JsonObject rot = el.getAsJsonObject("rotation");
            if (rot != null && rot.has("axis") && rot.get("axis").getAsString().equals("y")
                    && Math.abs(Math.abs(rot.get("angle").getAsFloat()) - 45.0F) < 1.0F) {
                int[] t = faceTexture(firstFace(el), vars, tintColour);
                return new Look(CROSS, t, t, t, 'y', offsetCode(data), mapColour);
            }
        }

        // Simple cuboids only: full-size elements and full-width layers give the
        // face textures; other elements are ignored.
        int[] up = null, down = null, side = null;
        boolean full = false;
        // The height spans every element, including those skipped below as neither full nor a
        // layer.
        float minY = 16, maxY = 0;
        for (JsonObject el : elements) {
            float[] from = vec(el, "from"), to = vec(el, "to");
            minY = Math.min(minY, from[1]);
            maxY = Math.max(maxY, to[1]);
            boolean isFull = (from[0] <= 0 && from[1] <= 0 && from[2] <= 0 && to[0] >= 16 && to[1] >= 16 && to[2] >= 16);
            // A layer spans the whole block in x and z, at any height.
            boolean isLayer = from[0] <= 0 && from[2] <= 0 && to[0] >= 16 && to[2] >= 16;
            if (!isFull && !isLayer) continue;
            full |= isFull;
            JsonObject faces = el.getAsJsonObject("faces");
            if (faces == null) continue;
            up = over(up, faces, "up", vars, tintColour);
            down = over(down, faces, "down", vars, tintColour);
            // The first side face present stands for all sides.
            for (String s : new String[] { "north", "south", "east", "west" }) if (faces.has(s)) {
                side = over(side, faces, s, vars, tintColour);
                break;
            }
        }
        // A texture found only on the down face does not count as usable.
        if (up == null && side == null) {
            int[] t = faceTexture(firstFace(elements.get(0)), vars, tintColour);
            // No usable cuboid: a solid occluding block becomes a cube, anything else a cross.
            boolean cube = m.isSolid() && m.isOccluding();
            return new Look(cube ? CUBE : CROSS, t, t, t, 'y', cube ? 0 : offsetCode(data), mapColour);
        }
        if (up == null) up = side;
        if (side == null) side = up;
        if (down == null) down = up;
        // The axis is the lower-cased first letter of the axis name, so X gives 'x'.
        char axis = data instanceof Orientable o ? Character.toLowerCase(o.getAxis().name().charAt(0)) : 'y';

        if (data instanceof Slab slab) {
            int shape = switch (slab.getType()) {
                case BOTTOM -> SLAB_BOTTOM;
                case TOP -> SLAB_TOP;
                // Double slabs are drawn as cubes.
                default -> CUBE;
            };
            return new Look(shape, up, side, down, axis, 0, mapColour);
        }
        // No full element and at most 3 pixels tall: a thin layer.
        if (!full && maxY - minY <= 3) return new Look(THIN, up, side, down, axis, 0, mapColour);
        // The bottom texture is not checked for holes. The 128 alpha line matches average().
        boolean seeThrough = hasHoles(up) || hasHoles(side) || Tag.LEAVES.isTagged(m);
        return new Look(seeThrough ? CUTOUT : CUBE, up, side, down, axis, 0, mapColour);
    }

    private Look flat(BlockData data, int rgb) {
        int[] t = new int[256];
        Arrays.fill(t, 0xFF000000 | rgb);
        Material m = data.getMaterial();
        // Water and lava stay liquids, even without textures.
        int shape = m == Material.WATER || m == Material.LAVA ? LIQUID : (Tag.LEAVES.isTagged(m) ? CUTOUT : (!m.isSolid() ? CROSS : CUBE));
        // Non-solid blocks without assets are drawn as crosses.
        return new Look(shape, t, t, t, 'y', 0, rgb);
    }

    /** The models that apply to this state: the first matching variant, or every applying multipart part. */
    private List<JsonObject> modelsFor(String name, BlockData data) {
        List<JsonObject> out = new ArrayList<>();
        Optional<JsonObject> states = assets.readJson("blockstates/" + name + ".json");
        if (states.isEmpty()) return out;
        Map<String, String> props = properties(data.getAsString());
        JsonObject s = states.get();
        if (s.has("variants")) {
            JsonObject variants = s.getAsJsonObject("variants");
            for (Map.Entry<String, JsonElement> e : variants.entrySet()) {
                if (!matches(e.getKey(), props)) continue;
                // Variants are tried in the file's order, and only the first match is used.
                model(e.getValue()).ifPresent(out::add);
                return out;
            }
            return out;
        }
        if (s.has("multipart")) {
            for (JsonElement part : s.getAsJsonArray("multipart")) {
                JsonObject p = part.getAsJsonObject();
                if (p.has("when") && !when(p.get("when").getAsJsonObject(), props)) continue;
                model(p.get("apply")).ifPresent(out::add);
            }
        }
        return out;
    }

    private Optional<JsonObject> model(JsonElement apply) {
        // For a weighted list, only the first entry is used.
        JsonObject a = apply.isJsonArray() ? apply.getAsJsonArray().get(0).getAsJsonObject() : apply.getAsJsonObject();
        return loadModel(a.get("model").getAsString());
    }

    private Optional<JsonObject> loadModel(String ref) {
        String path = ref.replace("minecraft:", "");
        // Missing models are cached as empty, so each path is read only once until reset().
        return models.computeIfAbsent(path, p -> assets.readJson("models/" + p + ".json"));
    }

    /** Walk the parent chain collecting texture variables and, nearest model wins, the elements. */
    private void flatten(JsonObject model, Map<String, String> vars, List<JsonObject> elements) {
        JsonObject m = model;
        // The depth cap of 16 stops a parent cycle from looping forever.
        for (int depth = 0; m != null && depth < 16; depth++) {
            if (m.has("textures")) {
                for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("textures").entrySet()) {
                    JsonElement t = e.getValue();
                    // A texture given as an object is read through its sprite field.
                    if (t.isJsonObject() && t.getAsJsonObject().has("sprite")) t = t.getAsJsonObject().get("sprite");
                    // The nearest model's value wins.
                    if (t.isJsonPrimitive()) vars.putIfAbsent(e.getKey(), t.getAsString());
                }
            }
            // Elements come from the nearest model that has any; its parents' elements are then
            // ignored.
            if (elements.isEmpty() && m.has("elements")) {
                for (JsonElement el : m.getAsJsonArray("elements")) elements.add(el.getAsJsonObject());
            }
            m = m.has("parent") ? loadModel(m.get("parent").getAsString()).orElse(null) : null;
        }
    }

    // Blockstate matching: the state string lists its properties in brackets, so
    // a plain "key=value,key=value" parse is all a variant key needs.
    private static Map<String, String> properties(String state) {
        Map<String, String> props = new HashMap<>();
        int open = state.indexOf('[');
        if (open < 0) return props;
        // The last character is dropped as the closing bracket. For example,
        // "minecraft:oak_slab[type=top,waterlogged=false]" gives type=top and waterlogged=false.
        for (String kv : state.substring(open + 1, state.length() - 1).split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) props.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return props;
    }

    private static boolean matches(String key, Map<String, String> props) {
        // An empty variant key matches every state. A key naming a property the state lacks never
        // matches.
        if (key.isEmpty()) return true;
        for (String kv : key.split(",")) {
            int eq = kv.indexOf('=');
            if (eq < 0) continue;
            if (!kv.substring(eq + 1).equals(props.get(kv.substring(0, eq)))) return false;
        }
        return true;
    }

    private static boolean when(JsonObject when, Map<String, String> props) {
        if (when.has("OR")) {
            for (JsonElement e : when.getAsJsonArray("OR")) if (when(e.getAsJsonObject(), props)) return true;
            return false;
        }
        if (when.has("AND")) {
            for (JsonElement e : when.getAsJsonArray("AND")) if (!when(e.getAsJsonObject(), props)) return false;
            return true;
        }
        for (Map.Entry<String, JsonElement> e : when.entrySet()) {
            String have = props.get(e.getKey());
            boolean any = false;
            // A value such as "north|south" matches either alternative.
            for (String v : e.getValue().getAsString().split("\\|")) any |= v.equals(have);
            if (!any) return false;
        }
        return true;
    }

    private static float[] vec(JsonObject el, String key) {
        JsonArray a = el.getAsJsonArray(key);
        return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }

    private static JsonObject firstFace(JsonObject el) {
        JsonObject faces = el.getAsJsonObject("faces");
        if (faces == null) return new JsonObject();
        for (String s : new String[] { "north", "south", "east", "west", "up", "down" }) {
            if (faces.has(s)) return faces.getAsJsonObject(s);
        }
        return new JsonObject();
    }

    // Per-texel overlay: alpha-blends the face's texture over what is already there.
    private int[] over(int[] under, JsonObject faces, String face, Map<String, String> vars, int tintColour) {
        if (!faces.has(face)) return under;
        int[] t = faceTexture(faces.getAsJsonObject(face), vars, tintColour);
        if (under == null) return t;
        int[] out = under.clone();
        for (int i = 0; i < 256; i++) {
            int a = t[i] >>> 24;
            if (a == 0) continue;
            int r = mix(out[i] >> 16 & 0xFF, t[i] >> 16 & 0xFF, a);
            int g = mix(out[i] >> 8 & 0xFF, t[i] >> 8 & 0xFF, a);
            int b = mix(out[i] & 0xFF, t[i] & 0xFF, a);
            // The result alpha is the larger of the two, so an overlay never makes a texel more
            // transparent. For example, mix(100, 200, 128) = (100 * 127 + 200 * 128) / 255 = 150.
            out[i] = Math.max(out[i] >>> 24, a) << 24 | r << 16 | g << 8 | b;
        }
        return out;
    }

    private static int mix(int a, int b, int alpha) {
        return (a * (255 - alpha) + b * alpha) / 255;
    }

    private int[] faceTexture(JsonObject face, Map<String, String> vars, int tintColour) {
        String ref = face.has("texture") ? face.get("texture").getAsString() : "#particle";
        // Up to 8 hops of "#name" references are followed. An unknown variable resolves to
        // block/stone.
        for (int i = 0; i < 8 && ref.startsWith("#"); i++) ref = vars.getOrDefault(ref.substring(1), "block/stone");
        int[] t = texture(ref.replace("minecraft:", ""));
        return face.has("tintindex") ? tint(t, tintColour) : t;
    }

    // 16x16 texture, point sampled, magenta where it will not load.
    private int[] texture(String path) {
        // Images that fail to load are cached as magenta too, so they are not read again before
        // reset().
        return textures.computeIfAbsent(path, p -> {
            int[] out = new int[256];
            Arrays.fill(out, 0xFFFF00FF);
            Optional<BufferedImage> img = assets.image("textures/" + p + ".png");
            if (img.isEmpty()) return out;
            BufferedImage im = img.get();
            // A 32-wide image is sampled at every second column and row. The image must be at
            // least as tall as it is wide.
            int w = im.getWidth();
            // Sampling is scaled by the width only, so for stacked animation frames the top square is used.
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) out[y * 16 + x] = im.getRGB(x * w / 16, y * w / 16);
            return out;
        });
    }

    private static int[] tint(int[] t, int rgb) {
        // White returns the input array itself, so callers must not write to the result. Other
        // colours scale each channel: 200 under a channel of 0x3F (63) gives 200 * 63 / 255 = 49.
        if (rgb == 0xFFFFFF) return t;
        int[] out = new int[256];
        int tr = rgb >> 16 & 0xFF, tg = rgb >> 8 & 0xFF, tb = rgb & 0xFF;
        for (int i = 0; i < 256; i++) {
            int c = t[i];
            out[i] = (c & 0xFF000000) | ((c >> 16 & 0xFF) * tr / 255) << 16 | ((c >> 8 & 0xFF) * tg / 255) << 8 | (c & 0xFF) * tb / 255;
        }
        return out;
    }

    private static boolean hasHoles(int[] t) {
        for (int c : t) if (c >>> 24 < 128) return true;
        return false;
    }

    // Tint colour for a block's tinted faces: fixed colours for a few blocks,
    // otherwise the biome's foliage or grass colour, or none.
    private static int tintFor(String name, int grass, int foliage) {
        // The fixed names must stay above the contains checks, since spruce_leaves and
        // birch_leaves also contain "leaves".
        if (name.equals("spruce_leaves")) return 0x619961;
        if (name.equals("birch_leaves")) return 0x80A755;
        if (name.equals("lily_pad")) return 0x208030;
        if (name.contains("leaves") || name.contains("vine")) return foliage;
        if (name.equals("grass_block") || name.contains("grass") || name.contains("fern") || name.equals("sugar_cane")) return grass;
        if (name.contains("stem")) return 0xE0C71C;
        return 0xFFFFFF;
    }

    private final Map<String, int[]> tints = new HashMap<>();

    public int[] tint(World world, int x, int y, int z) {
        Biome biome = world.getBiome(x, y, z);
        // The cache is per world and biome, so the climate at the first position asked for in a
        // biome is used for all of it.
        String key = world.getName() + "|" + biome.getKey();
        int[] known = tints.get(key);
        if (known != null) return known;
        int grass = colormap(true, world.getTemperature(x, y, z), world.getHumidity(x, y, z));
        int foliage = colormap(false, world.getTemperature(x, y, z), world.getHumidity(x, y, z));
        switch (biome.getKey().getKey()) {
            case "badlands", "eroded_badlands", "wooded_badlands" -> { grass = 0x90814D; foliage = 0x9E814D; }
            case "swamp" -> { grass = 0x6A7039; foliage = 0x6A7039; }
            case "mangrove_swamp" -> { grass = 0x6A7039; foliage = 0x8DB127; }
            case "cherry_grove" -> { grass = 0xB6DB61; foliage = 0xB6DB61; }
            case "pale_garden" -> { grass = 0x778272; foliage = 0x878D76; }
            // + binds before >>, so this halves the sum channel by channel. Clearing each
            // channel's low bit keeps every channel sum even, so no bit shifts into the channel
            // below. For 0x91BD59: 0x90BC58 + 0x28340A = 0xB8F062, halved to 0x5C7831.
            case "dark_forest" -> grass = (grass & 0xFEFEFE) + 0x28340A >> 1;
            default -> {}
        }
        int[] t = { grass, foliage };
        tints.put(key, t);
        return t;
    }

    /*
     * Looks up the grass or foliage colour map at the given climate; the map is
     * loaded once, with a plain default colour where the image is missing.
     */
    private int colormap(boolean grass, double temperature, double humidity) {
        int[] map = grass ? grassMap : foliageMap;
        if (map == null) {
            map = new int[256 * 256];
            Arrays.fill(map, grass ? 0x91BD59 : 0x77AB2F);
            Optional<BufferedImage> img = assets.image("textures/colormap/" + (grass ? "grass" : "foliage") + ".png");
            // The image is used only when exactly 256 wide; otherwise the default colour fills the
            // whole map.
            if (img.isPresent() && img.get().getWidth() == 256) img.get().getRGB(0, 0, 256, 256, map, 0, 256);
            if (grass) grassMap = map; else foliageMap = map;
        }
        double t = Math.max(0, Math.min(1, temperature));
        // Humidity is scaled by temperature, so y is never less than x. For example, temperature
        // 0.8 and humidity 0.4 give h 0.32, x 51, y 173 and index 173 * 256 + 51.
        double h = Math.max(0, Math.min(1, humidity)) * t;
        int x = (int) ((1.0D - t) * 255.0D), y = (int) ((1.0D - h) * 255.0D);
        // Alpha is dropped so the value works as a plain RGB tint.
        return map[y * 256 + x] & 0xFFFFFF;
    }
}
