// The portal window's tables, filled in by WindowShader from the server's map colour table.
const int WINDOW_BASE = @BASE@;
const int WINDOW_MARK0 = @MARK0@;
const int WINDOW_MARK1 = @MARK1@;
const int WINDOW_COUNT = @COUNT@;
const int WINDOW_KEYS[@COUNT@] = int[](@KEYS@);
const int WINDOW_IDS[@COUNT@] = int[](@IDS@);
const int WINDOW_SYMS[256] = int[](@SYMS@);
const int WINDOW_RGBS[256] = int[](@RGBS@);
const uint WINDOW_HASH_MUL = @HASH_MUL@u;
const int WINDOW_HASH_PROBES = @HASH_PROBES@;
const uint WINDOW_HASH[1024] = uint[](@HASH@);

// The map colour id drawing this colour, or -1 when it is no map colour.
int windowId(vec3 colour) {
    uint key = uint(colour.r * 255.0 + 0.5) << 16 | uint(colour.g * 255.0 + 0.5) << 8 | uint(colour.b * 255.0 + 0.5);
    uint slot = (key * WINDOW_HASH_MUL) >> 22;
    for (int i = 0; i < WINDOW_HASH_PROBES; i++) {
        uint entry = WINDOW_HASH[slot];
        if (entry >> 8 == key) return int(entry & 255u);
        if (entry == 0xffffffffu) return -1;
        slot = (slot + 1u) & 1023u;
    }
    return -1;
}
