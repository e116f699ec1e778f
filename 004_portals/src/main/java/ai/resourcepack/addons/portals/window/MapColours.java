package ai.resourcepack.addons.portals.window;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

import org.bukkit.map.MapPalette;

/**
 * The map-colour ids the window draws in. An id's shade is {@code id & 3}; ids 0-3 are transparent.
 * The first 241 distinct opaque colours serve as symbols, the next two as the marks, and
 * {@link #glsl()} hands the tables to the shader.
 */
public final class MapColours {

    public static final int SYMBOLS = 241;   // symbol values 0..240
    public static final int CLEAR = 240;
    public static final int LUMA = 30;       // luma levels in a symbol, 0 being transparent

    private final int[] rgbById = new int[256];
    private final boolean[] opaque = new boolean[256];
    private final int[] symbolId;
    private final int[] symbolOf = new int[256];
    private final int mark0;
    private final int mark1;
    private final Map<Integer, Integer> idOfBase = new HashMap<>();
    private final TreeMap<Integer, Integer> idByRgb = new TreeMap<>();

    public static final int KIND_WATER = 0;
    public static final int KIND_LEAVES = 1;
    public static final int KIND_SOLID = 2;

    public MapColours() {
        symbolId = new int[SYMBOLS];

        IntUnaryOperator colour = colourTable();
        Map<Integer, Integer> distinct = new LinkedHashMap<>();
        for (int id = 4; id < 256; id++) {   // ids below 4 are the transparency base colour
            int argb;
            try {
                argb = colour.applyAsInt(id);
            } catch (RuntimeException e) {
                continue;
            }
            if ((argb >>> 24) != 255) continue;
            rgbById[id] = argb & 0xffffff;
            opaque[id] = true;
            // putIfAbsent keeps the lowest id per RGB, so a repeated colour never becomes a second
            // symbol, and the list below is in id order.
            distinct.putIfAbsent(argb & 0xffffff, id);
            // Shade is id & 3; the shade-2 id is taken as the base colour's own.
            if ((id & 3) == 2) idOfBase.putIfAbsent(argb & 0xffffff, id);
        }
        // idByRgb maps RGB to lowest id, sorted by RGB; nearest and glsl rely on that ascending
        // order.
        idByRgb.putAll(invert(distinct));

        // 241 distinct colours become the symbols, the next two the marks.
        List<Integer> unique = new ArrayList<>(distinct.values());
        // 243 distinct colours are needed: 241 symbols plus two marks.
        if (unique.size() < SYMBOLS + 2) {
            throw new IllegalStateException("Only " + unique.size() + " distinct map colours; the window needs " + (SYMBOLS + 2));
        }
        // -1 marks ids that are not symbols, including ids whose colour repeats an earlier id.
        Arrays.fill(symbolOf, -1);
        for (int d = 0; d < SYMBOLS; d++) {
            symbolId[d] = unique.get(d);
            symbolOf[unique.get(d)] = d;
        }
        mark0 = unique.get(SYMBOLS);
        mark1 = unique.get(SYMBOLS + 1);
    }

    private static Map<Integer, Integer> invert(Map<Integer, Integer> rgbToId) { return new HashMap<>(rgbToId); }

    private static IntUnaryOperator colourTable() {
        try {
            // The server's own packed-id colour table, read by reflection.
            Class<?> mapColor = Class.forName("net.minecraft.world.level.material.MapColor");
            Method m = mapColor.getMethod("getColorFromPackedId", int.class);
            // The probe at id 4 makes a missing or changed method fail here and fall back, rather
            // than on every later lookup.
            m.invoke(null, 4); // probe that the call works before relying on it
            return id -> {
                try { return (Integer) m.invoke(null, id); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            };
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Fall back to Bukkit's palette.
            return id -> {
                Color c = MapPalette.getColor((byte) id);
                return (c.getAlpha() << 24) | (c.getRGB() & 0xffffff);
            };
        }
    }

    /** The map id that draws a symbol value, clamped to 0..240. */
    public byte symbol(int value) { return (byte) symbolId[Math.max(0, Math.min(CLEAR, value))]; }

    /** The shade-2 map id of a base colour's RGB, 0 (transparent) when it has none. */
    public byte colourOf(int rgb) {
        Integer id = idOfBase.get(rgb & 0xffffff);
        // The byte holds the id unsigned; ids above 127 read as negative.
        return id == null ? 0 : (byte) id.intValue();
    }

    /** The nearest palette entry by weighted RGB distance, for colours the palette has no exact entry for. */
    public byte nearest(int rgb) { return nearest(rgb, -1); }

    /** {@link #nearest(int)} restricted to entries of one shade when {@code shade >= 0}. */
    public byte nearest(int rgb, int shade) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        // Stays 0 (transparent) when no entry has the requested shade.
        int best = 0;
        long bestD = Long.MAX_VALUE;
        for (Map.Entry<Integer, Integer> e : idByRgb.entrySet()) {
            if (shade >= 0 && (e.getValue() & 3) != shade) continue;
            int c = e.getKey();
            int dr = r - ((c >> 16) & 255), dg = g - ((c >> 8) & 255), db = b - (c & 255);
            long rm = (r + ((c >> 16) & 255)) / 2;
            // Weighted by mean red: at rm 0, red weighs 2 and blue about 3; at rm 255, red weighs
            // about 3 and blue 2; green always weighs 4.
            long d = (512 + rm) * dr * dr / 256 + 4L * dg * dg + (767 - rm) * db * db / 256;
            // A strict comparison means that on a tie the lower RGB key wins.
            if (d < bestD) { bestD = d; best = e.getValue(); }
        }
        return (byte) best;
    }

    public byte mark0() { return (byte) mark0; }

    public byte mark1() { return (byte) mark1; }

    /**
     * One 16x16 tile into a 128x128 map at (x0, y0). Each 2x2 block's mean Cb and Cr are quantised to
     * 6 bits and split into four 3-bit digits, one per pixel; a pixel's symbol is luma * 8 + its digit,
     * with luma 1-29 for opaque pixels and 0 for transparent ones.
     */
    public void encodeTile(int[] argb, byte[] into, int x0, int y0) {
        // argb is a 16x16 row-major tile; into is a 128-wide map.
        for (int by = 0; by < 16; by += 2)
            for (int bx = 0; bx < 16; bx += 2) {
                double cb = 0, cr = 0;
                int n = 0;
                for (int k = 0; k < 4; k++) {
                    int c = argb[(by + (k >> 1)) * 16 + bx + (k & 1)];
                    // Alpha of 128 or more counts as opaque.
                    if ((c >>> 24) >= 128) {
                        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                        cb += 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                        cr += 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
                        n++;
                    }
                }
                // A fully transparent block gets the mid value 32. Example: a mean Cb of 128 gives
                // round(128 * 63 / 255) = 32.
                int qb = n == 0 ? 32 : (int) Math.max(0, Math.min(63, Math.round(cb / n * 63.0 / 255.0)));
                int qr = n == 0 ? 32 : (int) Math.max(0, Math.min(63, Math.round(cr / n * 63.0 / 255.0)));
                // Top-left gets qb's high bits, top-right qb's low bits, bottom-left qr's high
                // bits, bottom-right qr's low bits.
                int[] digits = {qb >> 3, qb & 7, qr >> 3, qr & 7};
                for (int k = 0; k < 4; k++) {
                    int x = bx + (k & 1), y = by + (k >> 1);
                    int c = argb[y * 16 + x];
                    int sym;
                    if ((c >>> 24) < 128) {
                        // Transparent pixels still carry their digit, so the block's chroma
                        // survives.
                        sym = digits[k];
                    } else {
                        double l = 0.299 * ((c >> 16) & 255) + 0.587 * ((c >> 8) & 255) + 0.114 * (c & 255);
                        // Luma is 1..29: white gives 28 + 1 = 29, so the largest symbol is 29 * 8
                        // + 7 = 239 and CLEAR (240) is never produced here.
                        int luma = 1 + (int) Math.max(0, Math.min(LUMA - 2, Math.round(l * (LUMA - 2) / 255.0)));
                        sym = luma * 8 + digits[k];
                    }
                    into[(y0 + y) * 128 + x0 + x] = symbol(sym);
                }
            }
    }

    /** Placeholder substitutions for {@code common.glsl}. */
    public Map<String, String> glsl() {
        StringBuilder pairs = new StringBuilder(), ids = new StringBuilder();
        // KEYS and IDS line up index by index, in ascending RGB.
        for (Map.Entry<Integer, Integer> e : idByRgb.entrySet()) {
            if (pairs.length() > 0) { pairs.append(','); ids.append(','); }
            pairs.append(e.getKey());
            ids.append(e.getValue());
        }
        // Per id: its symbol value (-1 for none) and its RGB.
        StringBuilder symbols = new StringBuilder(), rgb = new StringBuilder();
        // One entry per id 0..255, indexed by id.
        for (int id = 0; id < 256; id++) {
            if (id > 0) { symbols.append(','); rgb.append(','); }
            symbols.append(symbolOf[id]);
            rgb.append(rgbById[id]);
        }
        // Open-addressed RGB -> id hash of 1024 slots holding (key << 8 | id); of the candidate
        // multipliers, the one with the shortest longest probe run is kept.
        long[] muls = {2654435761L, 2246822519L, 3266489917L, 668265263L, 374761393L, 2870177451L, 1597334677L,
                3812015801L};
        int bestProbes = Integer.MAX_VALUE;
        long bestMul = muls[0];
        long[] best = null;
        for (long mul : muls) {
            long[] table = new long[1024];
            // 0xffffffff marks an empty slot; an entry is a 24-bit RGB and an 8-bit id, so it fits
            // in 32 bits.
            Arrays.fill(table, 0xffffffffL);
            int probes = 0;
            for (Map.Entry<Integer, Integer> e : idByRgb.entrySet()) {
                long key = e.getKey() & 0xffffffL;
                // Keeps the low 32 bits of the product and takes the top 10 as the slot, 0..1023.
                int h = (int) (((key * mul) & 0xffffffffL) >>> 22), p = 1;
                // Linear probing wraps at 1023; at most 252 ids (4..255) go in, so a free slot is
                // always found.
                while (table[h] != 0xffffffffL) { h = (h + 1) & 1023; p++; }
                table[h] = (key << 8) | (e.getValue() & 255);
                probes = Math.max(probes, p);
            }
            if (probes < bestProbes) {
                bestProbes = probes;
                bestMul = mul;
                best = table;
            }
        }
        StringBuilder hash = new StringBuilder();
        // best is set on the first multiplier, since any run is below Integer.MAX_VALUE.
        for (int i = 0; i < best.length; i++) {
            if (i > 0) hash.append(',');
            // The u suffix makes each entry an unsigned GLSL literal.
            hash.append(best[i]).append('u');
        }
        Map<String, String> out = new HashMap<>();
        out.put("@HASH@", hash.toString());
        out.put("@HASH_MUL@", Long.toString(bestMul));
        // The longest probe run in the chosen table.
        out.put("@HASH_PROBES@", Integer.toString(bestProbes));
        out.put("@COUNT@", Integer.toString(idByRgb.size()));
        out.put("@KEYS@", pairs.toString());
        out.put("@IDS@", ids.toString());
        out.put("@SYMS@", symbols.toString());
        out.put("@RGBS@", rgb.toString());
        out.put("@MARK0@", Integer.toString(mark0));
        out.put("@MARK1@", Integer.toString(mark1));
        return out;
    }
}
