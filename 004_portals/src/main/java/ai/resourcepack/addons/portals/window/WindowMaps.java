package ai.resourcepack.addons.portals.window;

import ai.resourcepack.addons.portals.platform.Platform;
import ai.resourcepack.addons.portals.platform.Ticks;
import ai.resourcepack.addons.portals.portal.Frame;
import ai.resourcepack.addons.portals.portal.Portal;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** Draws each portal's far side onto maps held in invisible item frames: twenty-eight
 *  one-block slab maps plus a horizon, a canopy and a cloud map. Every map carries a
 *  header in row 63. Map ids are pooled across runs in maps.yml.
 *  @see MapColours
 *  @see BlockLooks */
public final class WindowMaps {
  public static final int WIDTH = 128, DEPTH = 63, LAYERS_PER_MAP = 1, MAPS = 28;
  public static final int BASE = -8;
  /** Texture tiles per slab map. */
  public static final int TILES = 27;
  /** Occlusion field: its place and width in the slab map, first sampled column and depth. */
  private static final int OCC_X = 48, OCC_Y = 112, OCC_W = 80, OCC_FROM = 24, OCC_DEPTH = 40;
  /** Header offset of the occluder count. */
  public static final int OCCLUDERS = 120;
  /**
   * This is the material table's capacity.
   */
  public static final int MATERIALS = 19;
  /** Header offset of the partner frame's position and facing. */
  public static final int FAR = 111;
  /**
   * The table follows the 16 fixed header fields.
   */
  public static final int TABLE = 16;
  /** Header offset of the environment fields. */
  public static final int ENV = 122;
  /** Horizon: 3-block columns, 64 across and 127 deep. */
  public static final int H_CELL = 3, H_ACROSS = 64, H_DEPTH = DEPTH * 2 + 1, H_BIAS = 60;
  /** Slab number of the canopy map. */
  public static final int CANOPY = 29;
  /** Slab number of the cloud map. */
  public static final int CLOUDS = 30, CLOUD_FIELDS = 16;
  private static final int CLOUD_PERIOD_TICKS = 102400, H_REFRESH = 20 * 300;
  private final Plugin plugin;
  private final MapColours colours;
  private final BlockLooks looks;
  private final File poolFile;
  private final Deque<Integer> pool = new ArrayDeque<>();
  private final List<Integer> everMade = new ArrayList<>();
  private final Map<Portal, Window> windows = new HashMap<>();
  /** The cloud texture as opaque bits; null until read. */
  private boolean[] cloudBits;
  public WindowMaps(Plugin plugin, MapColours colours, BlockLooks looks) {
    this.plugin = plugin;
    this.colours = colours;
    this.looks = looks;
    this.poolFile = new File(plugin.getDataFolder(), "maps.yml");
    YamlConfiguration saved = YamlConfiguration.loadConfiguration(poolFile);
    // Every id ever made goes back into the pool on load, since close only returns ids in memory.
    for (int id : saved.getIntegerList("maps")) {
      pool.add(id);
      everMade.add(id);
    }
  }
  /** Renders a 128 x 128 pixel buffer, redrawing only when its version changes. */
  private static final class Layer extends MapRenderer {
    final byte[] pixels = new byte[WIDTH * 128];
    /**
     * drawn starts at -1, so the first render always paints.
     */
    int version, drawn = -1;
    Layer() { super(false); }
    /**
     * The renderer is not per player, so one paint serves every viewer until the version changes.
     */
    @Override public void render(MapView map, MapCanvas canvas, Player player) {
      if (drawn == version) return;
      for (int y = 0; y < 128; y++) for (int x = 0; x < WIDTH; x++) canvas.setPixel(x, y, pixels[y * WIDTH + x]);
      drawn = version;
    }
  }
  private final class Window {
    final Portal portal;
    final List<MapView> maps = new ArrayList<>();
    final List<Layer> layers = new ArrayList<>();
    /** Tag marking this window's item frames. */
    final String tag = "portals_" + UUID.randomUUID().toString().substring(0, 8);
    int next;
    Portal.Phase headerPhase;
    double temperature, humidity;
    // The horizon: column heights and top colours.
    MapView horizonMap;
    final Layer horizon = new Layer();
    final byte[] heights = new byte[H_ACROSS * H_DEPTH];
    final byte[] tops = new byte[H_ACROSS * H_DEPTH];
    /**
     * Starting a full refresh period in the past makes the first tick read the horizon at once.
     */
    int horizonAt = -H_REFRESH;
    boolean horizonBusy;
    // The canopy and clouds layers.
    MapView canopyMap;
    final Layer canopy = new Layer();
    final byte[] canopyHeights = new byte[H_ACROSS * H_DEPTH];
    final byte[] canopyTops = new byte[H_ACROSS * H_DEPTH];
    MapView cloudMap;
    final Layer clouds = new Layer();
    /**
     * floorMod never yields -1, so the first cloud write always draws.
     */
    int cloudTicks = -1;
    /** Environment classes of both worlds and the far side's fog colour. */
    int farEnv, nearEnv, fog;
    Window(Portal portal) { this.portal = portal; }
  }
  /** Open a window for a portal with a partner: take maps, paint them and hang the frames. */
  public void open(Portal portal) {
    if (windows.containsKey(portal) || portal.partner() == null) return;
    Window w = new Window(portal);
    Frame here = portal.frame(), there = portal.partner().frame();
    World world = here.world();
    // Climate and environment are read once, at the far side's centre.
    int floorX = (int) Math.floor(there.worldX(0, 8)), floorY = (int) Math.floor(there.worldY(0)), floorZ = (int) Math.floor(there.worldZ(0, 8));
    w.temperature = there.world().getTemperature(floorX, floorY, floorZ);
    w.humidity = there.world().getHumidity(floorX, floorY, floorZ);
    w.farEnv = env(there.world());
    w.nearEnv = env(world);
    w.fog = fogOf(there.world(), floorX, floorY, floorZ);
    for (int k = 0; k < MAPS; k++) {
      MapView map = take(world);
      Layer layer = new Layer();
      // Any renderer already on the map, such as the server's own world renderer on a new map, is
      // dropped so only the layer draws.
      for (MapRenderer r : map.getRenderers()) map.removeRenderer(r);
      map.addRenderer(layer);
      map.setTrackingPosition(false);
      map.setUnlimitedTracking(false);
      w.maps.add(map);
      w.layers.add(layer);
    }
    w.horizonMap = take(world);
    for (MapRenderer r : w.horizonMap.getRenderers()) w.horizonMap.removeRenderer(r);
    w.horizonMap.addRenderer(w.horizon);
    w.horizonMap.setTrackingPosition(false);
    w.canopyMap = take(world);
    for (MapRenderer r : w.canopyMap.getRenderers()) w.canopyMap.removeRenderer(r);
    w.canopyMap.addRenderer(w.canopy);
    w.canopyMap.setTrackingPosition(false);
    w.cloudMap = take(world);
    for (MapRenderer r : w.cloudMap.getRenderers()) w.cloudMap.removeRenderer(r);
    w.cloudMap.addRenderer(w.clouds);
    w.cloudMap.setTrackingPosition(false);
    // Columns not yet read count as empty until the read lands.
    Arrays.fill(w.heights, colours.symbol(199));
    Arrays.fill(w.canopyHeights, colours.symbol(199));
    windows.put(portal, w);
    // Paint every slab once up front.
    for (int k = 0; k < MAPS; k++) sample(w, k);
    writeHorizon(w);
    writeClouds(w);
    w.headerPhase = portal.phase();
    hang(w);
  }
  public void close(Portal portal) {
    Window w = windows.remove(portal);
    if (w == null) return;
    for (Entity e : portal.frame().world().getEntities())
      if (e.getScoreboardTags().contains(w.tag)) e.remove();
    for (MapView map : allMaps(w)) {
      for (MapRenderer r : map.getRenderers()) map.removeRenderer(r);
      // The renderers are removed so a returned map stops drawing this window.
      pool.add(map.getId());
    }
  }
  // Persist state when the plugin disables.
  public void closeAll() {
    // A copy is iterated because close removes entries.
    for (Portal p : new ArrayList<>(windows.keySet())) close(p);
    save();
  }
  /** Repaint every window's slabs and clouds, and schedule a fresh horizon read. */
  public void redrawAll() {
    // Clearing these forces the texture to be re-read, the clouds to be redrawn and the next tick
    // to read the horizon.
    cloudBits = null;
    for (Window w : windows.values()) {
      for (int k = 0; k < MAPS; k++) sample(w, k);
      w.cloudTicks = -1;
      writeClouds(w);
      w.horizonAt = -H_REFRESH;
    }
  }
  private static List<MapView> allMaps(Window w) {
    List<MapView> all = new ArrayList<>(w.maps);
    all.add(w.horizonMap);
    all.add(w.canopyMap);
    all.add(w.cloudMap);
    return all;
  }
  /** Redraw one slab per open window each tick. */
  public void tick() {
    for (Window w : windows.values()) {
      // Headers are rewritten with no material table, so the tables already in the slab maps stay
      // as they are.
      if (w.headerPhase != w.portal.phase()) { // phase changed: rewrite every header
        for (int k = 0; k < MAPS; k++) {
          Layer l = w.layers.get(k);
          if (writeHeader(w, l.pixels, k, null)) l.version++;
        }
        if (writeHeader(w, w.horizon.pixels, MAPS, null)) w.horizon.version++;
        if (writeHeader(w, w.canopy.pixels, CANOPY, null)) w.canopy.version++;
        if (writeHeader(w, w.clouds.pixels, CLOUDS, null)) w.clouds.version++;
        w.headerPhase = w.portal.phase();
      }
      // Clouds are checked every 20 ticks.
      if (Ticks.now() % 20 == 0) {
        writeClouds(w);
      }
      // The busy flag keeps two chunk reads from overlapping.
      if (!w.horizonBusy && Ticks.now() - w.horizonAt >= H_REFRESH) readHorizon(w);
      // Each slab is refreshed once every 28 ticks.
      sample(w, w.next);
      w.next = (w.next + 1) % MAPS;
    }
  }
  /** A map from the pool, or a newly created one that is recorded in it. */
  private MapView take(World world) {
    // Pooled ids whose map no longer exists are dropped.
    while (!pool.isEmpty()) {
      MapView map = Bukkit.getMap(pool.poll());
      if (map != null) return map;
    }
    MapView map = Bukkit.createMap(world);
    everMade.add(map.getId());
    // Each new id is saved at once, so it is remembered even if the plugin stops without saving.
    save();
    return map;
  }
  /** Persist every map id ever created so they can be reused. */
  private void save() {
    YamlConfiguration out = new YamlConfiguration();
    out.set("maps", everMade);
    try {
      out.save(poolFile);
    } catch (IOException e) {
      plugin.getLogger().warning("Could not save maps.yml: " + e.getMessage());
    }
  }
  /**
   * Sample one slab of the far side into its map: shaded material cells, texture tiles,
   * the occlusion field and the header. The layer's version only moves when pixels change.
   */
  private void sample(Window w, int k) {
    Frame here = w.portal.frame(), there = w.portal.partner().frame();
    World world = there.world();
    int floor = (int) Math.floor(there.worldY(0));
    BlockLooks.Look[] cellLook = new BlockLooks.Look[WIDTH * DEPTH]; // null = empty or not loaded
    int[] cellLight = new int[cellLook.length];
    // This map is keyed by identity, so two equal but distinct Look objects are counted apart.
    Map<BlockLooks.Look, Integer> counts = new IdentityHashMap<>();
    for (int q = 0; q < LAYERS_PER_MAP; q++) {
      // Slab k samples the single layer floor - 8 + k, so slabs 0 to 27 cover the frame floor -8
      // to +19. Layers outside the world's height leave the slab empty.
      int y = floor + BASE + k * LAYERS_PER_MAP + q;
      if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
      for (int iz = 0; iz < DEPTH; iz++) {
        double a = iz + 0.5;
        for (int ix = 0; ix < WIDTH; ix++) {
          double c = ix - WIDTH / 2;
          int wx = (int) Math.floor(there.worldX(-c, a)), wz = (int) Math.floor(there.worldZ(-c, a));
          if (!world.isChunkLoaded(wx >> 4, wz >> 4)) continue; // unloaded terrain stays empty
          BlockData d = world.getBlockData(wx, y, wz);
          if (BlockLooks.empty(d)) continue;
          BlockLooks.Look look = looks.of(d, looks.tint(world, wx, y, wz));
          int i = (q * DEPTH + iz) * WIDTH + ix;
          if (look.shape() == 3) { // liquid: drawn only at its surface, over what lies beneath
            // Only the topmost block of a liquid column is drawn. Blocks below it are skipped.
            if (y + 1 < world.getMaxHeight() && world.getBlockData(wx, y + 1, wz).getMaterial() == d.getMaterial()) continue;
            int depth = 0;
            BlockLooks.Look bottom = null;
            for (int dy = 1; dy <= 8 && y - dy >= world.getMinHeight(); dy++) {
              BlockData below = world.getBlockData(wx, y - dy, wz);
              if (BlockLooks.empty(below)) break;
              BlockLooks.Look o = looks.of(below, looks.tint(world, wx, y - dy, wz));
              if (o.shape() == 2 || o.shape() == 6) depth++;
              else if (o.shape() == 3) depth++;
              else { bottom = o; break; }
            }
            look = looks.liquidOver(look, bottom);
            // A depth of 8 or more caps at 15, so deep water encodes as level 7 after halving.
            cellLight[i] = Math.min(15, depth * 2); // depth takes the place of light
          } else {
            // Light from above or from the cell in front.
            int l = Math.max(light(world, wx, y + 1, wz), light(world, (int) Math.floor(there.worldX(-c, a - 1)), y, (int) Math.floor(there.worldZ(-c, a - 1))));
            if (l < 15) { // not fully lit: also try the sides and below
              l = Math.max(l, Math.max(light(world, wx + 1, y, wz), light(world, wx - 1, y, wz)));
              l = Math.max(l, Math.max(light(world, wx, y, wz + 1), light(world, wx, y, wz - 1)));
              l = Math.max(l, light(world, wx, y - 1, wz));
            }
            cellLight[i] = l;
          }
          cellLook[i] = look;
          counts.merge(look, 1, Integer::sum);
        }
      }
    }
    // ── pick the palette ──  occluders first, then the most common looks
    List<BlockLooks.Look> order = new ArrayList<>(counts.keySet());
    // Occluders come first so the occluder count in the header can be a prefix. Within each group,
    // the most frequent looks win the limited table slots.
    order.sort((a, b) -> (occludes(a) != occludes(b)) ? (occludes(a) ? -1 : 1) : counts.get(b) - counts.get(a));
    Map<String, Integer> tileIndex = new HashMap<>();
    List<int[]> tiles = new ArrayList<>(); // texel tiles, 8 to a row from pixel row 64
    Map<BlockLooks.Look, Integer> materialOf = new IdentityHashMap<>();
    List<Material> materials = new ArrayList<>();
    for (BlockLooks.Look look : order) {
      if (materials.size() >= MATERIALS) break;
      int top = tile(look.top(), tileIndex, tiles), side = tile(look.side(), tileIndex, tiles), bottom = tile(look.bottom(), tileIndex, tiles);
      // Borrow another face's tile when a face has none.
      if (side < 0) side = top;
      if (top < 0) top = side;
      if (bottom < 0) bottom = top;
      // A look whose faces found no free tile gets no table entry. Its cells fall back to the
      // nearest chosen material.
      if (top < 0) continue; // no tile at all: left to the nearest material
      materialOf.put(look, materials.size());
      materials.add(new Material(look.shape(), top, side, bottom, flags(look, here, there)));
    }
    // ── the slab ──
    Layer layer = w.layers.get(k);
    byte[] fresh = new byte[WIDTH * 128];
    for (int q = 0; q < LAYERS_PER_MAP; q++) for (int iz = 0; iz < DEPTH; iz++) for (int ix = 0; ix < WIDTH; ix++) {
      int i = (q * DEPTH + iz) * WIDTH + ix;
      BlockLooks.Look look = cellLook[i];
      if (look == null) continue;
      Integer m = materialOf.get(look);
      // If no material was chosen at all, nearest returns null and the cell stays empty.
      if (m == null) m = nearest(look, materialOf);
      if (m == null) continue;
      // Material index times eight plus the halved light level.
      fresh[iz * WIDTH + q * WIDTH + ix] = colours.symbol(m * 8 + (cellLight[i] >> 1));
    }
    // ── the texture tiles ──
    for (int t = 0; t < tiles.size(); t++)
      colours.encodeTile(tiles.get(t), fresh, (t % 8) * 16, 64 + (t / 8) * 16);
    // ── the occlusion field: solid cells one below and one above, seven bits per pixel ──
    int[] occ = new int[(128 - OCC_Y) * OCC_W];
    for (int side = 0; side < 2; side++) {
      int y = floor + BASE + k * LAYERS_PER_MAP + (side == 0 ? -1 : 1); // one below, one above the slab
      if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
      for (int iz = 0; iz < OCC_DEPTH; iz++) {
        double a = iz + 0.5;
        for (int ix = OCC_FROM; ix < OCC_FROM + OCC_W; ix++) {
          double c = ix - WIDTH / 2;
          int wx = (int) Math.floor(there.worldX(-c, a)), wz = (int) Math.floor(there.worldZ(-c, a));
          if (!world.isChunkLoaded(wx >> 4, wz >> 4)) continue;
          BlockData d = world.getBlockData(wx, y, wz);
          if (BlockLooks.empty(d) || !occludes(looks.of(d, looks.tint(world, wx, y, wz)))) continue;
          // Bits run below first and then above, 80 x 40 each, so there are 6400 bits. Packed
          // seven to a pixel, that is 915 pixels, which fits the 16 x 80 field.
          int idx = side * OCC_W * OCC_DEPTH + iz * OCC_W + (ix - OCC_FROM);
          occ[idx / 7] |= 1 << (idx % 7);
        }
      }
    }
    for (int i = 0; i < occ.length; i++) fresh[(OCC_Y + i / OCC_W) * WIDTH + OCC_X + i % OCC_W] = colours.symbol(occ[i]);
    // ── the header ──
    writeHeader(w, fresh, k, materials);
    if (!Arrays.equals(fresh, layer.pixels)) {
      System.arraycopy(fresh, 0, layer.pixels, 0, fresh.length);
      layer.version++;
    }
  }
  /** Shapes 0 and 1 (solid blocks and leaves) hide what is behind them. */
  private static boolean occludes(BlockLooks.Look look) {
    return look.shape() == 0 || look.shape() == 1;
  }
  /** The brighter of sky and block light; 15 outside the world's height. */
  private static int light(World world, int x, int y, int z) {
    if (y < world.getMinHeight() || y >= world.getMaxHeight()) return 15;
    Block b = world.getBlockAt(x, y, z);
    return Math.max(b.getLightFromSky(), b.getLightFromBlocks());
  }
  /** A tile's index, added if new, or -1 when all TILES are taken. */
  private static int tile(int[] texels, Map<String, Integer> index, List<int[]> tiles) {
    // Equal texels in different arrays share one tile.
    String key = Arrays.toString(texels); // keyed by content, not identity
    Integer known = index.get(key);
    if (known != null) return known;
    if (tiles.size() >= TILES) return -1;
    tiles.add(texels);
    index.put(key, tiles.size() - 1);
    return tiles.size() - 1;
  }
  /** The nearest chosen material by squared colour distance; a different shape weighs heavily. */
  private static Integer nearest(BlockLooks.Look look, Map<BlockLooks.Look, Integer> materialOf) {
    Integer best = null;
    int bestD = Integer.MAX_VALUE;
    for (Map.Entry<BlockLooks.Look, Integer> e : materialOf.entrySet()) {
      int a = look.colour(), b = e.getKey().colour();
      int dr = ((a >> 16) & 255) - ((b >> 16) & 255),
          dg = ((a >> 8) & 255) - ((b >> 8) & 255),
          db = (a & 255) - (b & 255);
      // A shape mismatch adds 20,000, which is less than the largest colour distance of 3 * 255² =
      // 195,075. So a close colour of another shape can still win.
      int d = dr * dr + dg * dg + db * db + (look.shape() == e.getKey().shape() ? 0 : 20_000);
      if (d < bestD) { bestD = d; best = e.getValue(); }
    }
    return best;
  }
  /** A material's flags: the block's horizontal axis on the window's grid (1 or 2, 0 when
   *  vertical) times sixteen, plus face bits - as given for shape 2, carried onto the
   *  window's grid for shape 6. */
  private static int flags(BlockLooks.Look look, Frame here, Frame there) {
    int axis = 0;
    if (look.axis() != 'y') {
      Vector v = look.axis() == 'x' ? new Vector(1, 0, 0) : new Vector(0, 0, 1);
      int[] g = grid(there.carryDirection(here, v), here);
      axis = g[0] != 0 ? 1 : 2;
    }
    int faces = 0;
    if (look.shape() == 2) faces = look.faces();
    if (look.shape() == 6) {
      // Bit i of faces stands for north, east, south and west in turn. Each set bit is
      // re-expressed as a step on the near frame's grid.
      Vector[] dirs = {new Vector(0, 0, -1), new Vector(1, 0, 0), new Vector(0, 0, 1), new Vector(-1, 0, 0)};
      for (int i = 0; i < 4; i++) if ((look.faces() & (1 << i)) != 0) {
        int[] g = grid(there.carryDirection(here, dirs[i]), here);
        if (g[0] > 0) faces |= 1;
        if (g[0] < 0) faces |= 2;
        if (g[1] > 0) faces |= 4;
        if (g[1] < 0) faces |= 8;
      }
    }
    // The axis is at most 2 and the faces at most 15, so flags stay at or below 47.
    return axis * 16 + faces;
  }
  /** A world direction as a rounded step (a, -c) on the frame's grid. */
  private static int[] grid(Vector world, Frame here) {
    Vector origin = here.middle().toVector();
    double a = here.a(origin.getX() + world.getX(), origin.getZ() + world.getZ());
    double c = here.c(origin.getX() + world.getX(), origin.getZ() + world.getZ());
    // Rounding snaps a carried direction to a whole step. The c part is negated to match the
    // grid's -c column order used when sampling.
    return new int[] { (int) Math.round(a), (int) Math.round(-c) };
  }
  /** 0 overworld, 1 nether, 2 end. */
  private static int env(World world) {
    return switch (world.getEnvironment()) { case NETHER -> 1; case THE_END -> 2; default -> 0; };
  }
  /** Fog colour from the environment, the Nether biome or the overworld temperature. */
  private static int fogOf(World world, int x, int y, int z) {
    String biome = world.getBiome(x, y, z).getKey().getKey();
    return switch (world.getEnvironment()) {
      case NETHER -> switch (biome) {
        case "crimson_forest" -> 0x330303;
        case "warped_forest" -> 0x1A051A;
        case "soul_sand_valley" -> 0x1B4745;
        case "basalt_deltas" -> 0x685F70;
        default -> 0x330808;
      };
      case THE_END -> 0x181318;
      default -> {
        // The temperature is divided by 3 and clamped to -1 to 1. Warmer worlds shift the hue down
        // and the saturation up.
        float t = (float) Math.max(-1, Math.min(1, world.getTemperature(x, y, z) / 3.0));
        yield Color.HSBtoRGB(0.62222224f - t * 0.05f, 0.5f + t * 0.10f, 1f) & 0xFFFFFF;
      }
    };
  }
  /** Write the shared header into row 63 of a map. Returns whether any of the fixed fields
   *  changed; the material table is written without being counted. */
  private boolean writeHeader(Window w, byte[] px, int slab, List<Material> materials) {
    Frame f = w.portal.frame();
    // ── the near frame: marks, slab, position, facing, geometry and phase ──
    int bx = (int) Math.floor(f.worldX(0, 0)), by = (int) Math.floor(f.worldY(0)), bz = (int) Math.floor(f.worldZ(0, 0));
    int phase = switch (w.portal.phase()) { case OPENING -> 0; case OPEN -> 1; case CLOSING -> 2; case CLOSED -> 3; };
    // floorMod keeps negative game times within 0 to 23999.
    int start = (int) Math.floorMod(w.portal.phaseGameTime(), 24000L);
    // Every field stays below 200. Coordinates are split into base-200 digits, so bx = -5 becomes
    // 39995, written as 199 and 195. by is shifted by 1000, so y = 64 becomes 1064, written as 5
    // and 64.
    int[] fields = {
      -1, -1, slab, MAPS,                   // the marks, this map's slab and the slab count
      Math.floorMod(bx, 40_000) / 200, Math.floorMod(bx, 40_000) % 200,
      (by + 1000) / 200, (by + 1000) % 200,
      Math.floorMod(bz, 40_000) / 200, Math.floorMod(bz, 40_000) % 200,
      f.facing(),
      (int) Math.round(f.heightOffset() * 199),
      (int) Math.min(199, Math.round(w.portal.ringRadius() * 40)),
      phase, start / 200, start % 200,
    };
    boolean changed = false;
    // Row 63 starts at pixel 63 * 128 = 8064. Fixed fields take offsets 0 to 15, the material
    // table 16 to 110, the partner frame 111 to 119, the occluder count 120 and the environment
    // 122 to 126.
    int row = 8064;
    for (int i = 0; i < fields.length; i++) {
      byte v = i == 0 ? colours.mark0() : (i == 1 ? colours.mark1() : colours.symbol(fields[i]));
      if (px[row + i] != v) { px[row + i] = v; changed = true; }
    }
    // ── the partner frame's base position, base 200 digits per axis, then its facing ──
    Frame there = w.portal.partner().frame();
    // Positions wrap at 2^28 and are split into four base-200 digits, the first being a multiple
    // of 8,000,000. For example, -1 becomes 268435455, written as 33, 110, 177 and 55.
    long fbx = Math.floorMod((long) Math.floor(there.worldX(0, 0)), 268_435_456L);
    long fbz = Math.floorMod((long) Math.floor(there.worldZ(0, 0)), 268_435_456L);
    int[] far = {
      (int) (fbx / 8_000_000), (int) ((fbx / 40_000) % 200), (int) ((fbx / 200) % 200), (int) (fbx % 200),
      (int) (fbz / 8_000_000), (int) ((fbz / 40_000) % 200), (int) ((fbz / 200) % 200), (int) (fbz % 200),
      there.facing(),
    };
    for (int i = 0; i < far.length; i++) {
      byte v = colours.symbol(far[i]);
      if (px[row + FAR + i] != v) { px[row + FAR + i] = v; changed = true; }
    }
    // ── environment: far world, fog colour, near world ──
    int[] env = { w.farEnv, ((w.fog >> 16) & 255) * 199 / 255, ((w.fog >> 8) & 255) * 199 / 255, (w.fog & 255) * 199 / 255, w.nearEnv };
    for (int i = 0; i < env.length; i++) {
      byte v = colours.symbol(env[i]);
      if (px[row + ENV + i] != v) { px[row + ENV + i] = v; changed = true; }
    }
    // ── slab maps only: the occluder count and the material table ──
    if (materials != null) {
      int occluders = 0;
      while (occluders < materials.size() && (materials.get(occluders).shape() == 0 || materials.get(occluders).shape() == 1)) occluders++;
      px[row + OCCLUDERS] = colours.symbol(occluders);
      for (int m = 0; m < materials.size(); m++) {
        Material mat = materials.get(m);
        // Each entry takes five pixels. At most 19 entries (19 * 5 = 95) fill offsets 16 to 110
        // and end just before FAR.
        int at = row + TABLE + m * 5;
        px[at] = colours.symbol(mat.shape());
        px[at + 1] = colours.symbol(mat.top());
        px[at + 2] = colours.symbol(mat.side());
        px[at + 3] = colours.symbol(mat.bottom());
        px[at + 4] = colours.symbol(mat.flags());
      }
    }
    return changed;
  }
  /** One material table entry: shape, tile indices per face and flags. */
  private record Material(int shape, int top, int side, int bottom, int flags) {}
   /** Hang invisible, fixed item frames holding every map of the window over the portal's ring. */
   private void hang(Window w) {
     Frame f = w.portal.frame();
     int[][] dirs = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}}; // south west north east
     int nx = dirs[f.facing()][0], nz = dirs[f.facing()][1];
     BlockFace face = switch (f.facing()) {
       case 0 -> BlockFace.SOUTH; case 1 -> BlockFace.WEST;
       case 2 -> BlockFace.NORTH; default -> BlockFace.EAST; };
     double r = w.portal.ringRadius() + 0.05; // slightly beyond the ring
     int by = (int) Math.floor(f.worldY(0));
     double cy = f.worldY(0);
     List<MapView> all = allMaps(w);
     int span = (int) Math.ceil(r) + 1;
     // Rows start one below -span, so cells under the centre block are reached too. All 31 maps
     // are hung as frames at every cell.
     for (int i = -span; i <= span; i++) for (int j = -span - 1; j <= span; j++) {
       // distance from the cell to the centre block, skipping cells outside the ring
       double da = Math.max(0, Math.abs(i) - 0.5);
       double lo = by + j - cy;
       // lo is the cell's bottom relative to the ring centre. A cell straddling the centre height
       // has a vertical distance of 0.
       double db = lo > 0 ? lo : (lo + 1 < 0 ? -(lo + 1) : 0);
       if (da * da + db * db >= r * r) continue;
       // The frame is pushed half a block along the facing normal into the block in front of the
       // frame.
       int fx = (int) Math.floor(f.worldX(i, 0) + 0.5 * nx), fz = (int) Math.floor(f.worldZ(i, 0) + 0.5 * nz);
       Location at = new Location(f.world(), fx + 0.5, by + j + 0.5, fz + 0.5);
       for (MapView map : all) {
         ItemStack item = new ItemStack(org.bukkit.Material.FILLED_MAP);
         MapMeta meta = (MapMeta) item.getItemMeta();
         meta.setMapView(map);
         item.setItemMeta(meta);
         f.world().spawn(at, ItemFrame.class, frame -> {
           frame.setFacingDirection(face, true);
           frame.setFixed(true);
           frame.setVisible(false);
           frame.setInvulnerable(true);
           frame.setSilent(true);
           frame.setPersistent(false);
           frame.setItem(item, false);
           frame.addScoreboardTag(w.tag);
           frame.addScoreboardTag("portals_window"); // the sweep's predicate - see sweep()
         });
       }
     }
   }
  // Read far-side column tops and canopies from chunk snapshots, then redraw the horizon and canopy maps.
  private void readHorizon(Window w) {
    w.horizonBusy = true;
    w.horizonAt = Ticks.now();
    Frame there = w.portal.partner().frame();
    World world = there.world();
    int floor = (int) Math.floor(there.worldY(0)) + BASE;
    // In the Nether, look below the roof.
    boolean roofed = world.getEnvironment() == World.Environment.NETHER;
    int roofStart = floor + MAPS * LAYERS_PER_MAP;
    // Group the 8,128 source columns into chunk groups for asynchronous snapshot reads.
    Map<Long, List<int[]>> byChunk = new HashMap<>();
    for (int hz = 0; hz < H_DEPTH; hz++) for (int hx = 0; hx < H_ACROSS; hx++) {
      double a = hx * H_CELL + H_CELL / 2.0 - H_ACROSS * H_CELL / 2, c = hz * H_CELL + H_CELL / 2.0;
      int wx = (int) Math.floor(there.worldX(-a, c)), wz = (int) Math.floor(there.worldZ(-a, c));
      // The chunk x goes in the high 32 bits and the chunk z in the low 32. The z is masked so a
      // negative value cannot fill the high half; line 573 splits the key back apart.
      long key = ((long) (wx >> 4) << 32) | ((wz >> 4) & 0xFFFFFFFFL);
      byChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new int[] { hz * H_ACROSS + hx, wx, wz });
    }
    AtomicInteger left = new AtomicInteger(byChunk.size());
    for (Map.Entry<Long, List<int[]>> e : byChunk.entrySet()) {
      int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
      // A failed chunk request still counts down.
      Platform.chunkAt(world, cx, cz).whenComplete((chunk, err) -> {
        // The window is compared by identity so that a reply arriving after close, or after a
        // reopen, writes nothing.
        if (chunk != null && windows.get(w.portal) == w) {
          ChunkSnapshot snap = chunk.getChunkSnapshot(true, false, false);
          for (int[] col : e.getValue()) {
            int lx = col[1] & 15, lz = col[2] & 15;
            int top = Math.min(world.getMaxHeight() - 1, snap.getHighestBlockYAt(lx, lz));
            // In the Nether, the search starts at most at floor + 28, which is 20 above the frame
            // floor. It first walks down through the roof's solid blocks to an air gap.
            if (roofed) { top = Math.min(top, roofStart); while (top > world.getMinHeight() && !BlockLooks.empty(snap.getBlockData(lx, top, lz))) top--; }
            // walk down to the first non-empty block
            BlockData d = snap.getBlockData(lx, top, lz);
            while (top > world.getMinHeight() && BlockLooks.empty(d)) { top--; d = snap.getBlockData(lx, top, lz); }
            // An all-empty column keeps whatever height and colour it held before.
            if (BlockLooks.empty(d)) continue;
            int[] tint = looks.tint(world, col[1], top, col[2]);
            BlockLooks.Look look = looks.of(d, tint);
            // walk down through leaves, plants and logs; the first leaves met are the canopy
            int canopyTop = Integer.MIN_VALUE, canopyColour = 0;
            // Leaves, plants and logs are passed through so that trees do not stand in for the
            // ground. The first leaves met become the canopy.
            while (top > world.getMinHeight()) {
              boolean leaves = look.shape() == 1,
                      through = leaves || look.shape() == 2 || look.shape() == 6 || Tag.LOGS.isTagged(d.getMaterial());
              if (!through) break;
              if (leaves && canopyTop == Integer.MIN_VALUE) { canopyTop = top; canopyColour = BlockLooks.average(look); }
              top--;
              d = snap.getBlockData(lx, top, lz);
              while (top > world.getMinHeight() && BlockLooks.empty(d)) { top--; d = snap.getBlockData(lx, top, lz); }
              look = looks.of(d, tint);
            }
            if (canopyTop != Integer.MIN_VALUE) {
              // Heights are stored relative to the slab floor plus 60 and clamped to 0 to 198; 199
              // is kept for empty. For example, top = floor + 10 is stored as 70.
              w.canopyHeights[col[0]] = colours.symbol(Math.max(0, Math.min(198, canopyTop - floor + H_BIAS)));
              w.canopyTops[col[0]] = colours.nearest(canopyColour, -1);
            } else w.canopyHeights[col[0]] = colours.symbol(199); // 199: no canopy
            byte colour = colours.nearest(BlockLooks.average(look), -1);
            w.heights[col[0]] = colours.symbol(Math.max(0, Math.min(198, top - floor + H_BIAS)));
            w.tops[col[0]] = colour;
          }
        }
        // The last chunk reply, whether it succeeded or failed, clears the busy flag and repaints.
        if (left.decrementAndGet() == 0) {
          w.horizonBusy = false;
          if (windows.get(w.portal) == w) writeHorizon(w);
        }
      });
    }
  }
  private void writeHorizon(Window w) {
    byte[] px = new byte[WIDTH * 128];
    for (int hz = 0; hz < H_DEPTH; hz++) {
      // row 63 is left to the header
      int row = hz < 63 ? hz : hz + 1;
      for (int hx = 0; hx < H_ACROSS; hx++) {
        px[row * WIDTH + hx] = w.heights[hz * H_ACROSS + hx];
        px[row * WIDTH + 64 + hx] = w.tops[hz * H_ACROSS + hx];
      }
    }
    writeHeader(w, px, MAPS, null);
    if (!Arrays.equals(px, w.horizon.pixels)) { System.arraycopy(px, 0, w.horizon.pixels, 0, px.length); w.horizon.version++; }
    byte[] cp = new byte[WIDTH * 128];
    for (int hz = 0; hz < H_DEPTH; hz++) {
      int row = hz < 63 ? hz : hz + 1; // same row layout as the horizon
      for (int hx = 0; hx < H_ACROSS; hx++) {
        cp[row * WIDTH + hx] = w.canopyHeights[hz * H_ACROSS + hx];
        cp[row * WIDTH + 64 + hx] = w.canopyTops[hz * H_ACROSS + hx];
      }
    }
    writeHeader(w, cp, CANOPY, null);
    if (!Arrays.equals(cp, w.canopy.pixels)) { System.arraycopy(cp, 0, w.canopy.pixels, 0, cp.length); w.canopy.version++; }
  }
  /** The clouds texture, 256 x 256, as one opaque bit a pixel. Null when the assets are not
   *  ready or the texture is missing or another size */
  private boolean[] cloudBits() {
    if (cloudBits != null) return cloudBits;
    Optional<BufferedImage> img = looks.assets().ready()
      ? looks.assets().image("textures/environment/clouds.png") : Optional.<BufferedImage>empty();
    if (img.isEmpty() || img.get().getWidth() != 256 || img.get().getHeight() != 256) return null;
    boolean[] bits = new boolean[256 * 256];
    // A pixel with alpha 10 or more counts as cloud.
    for (int z = 0; z < 256; z++) for (int x = 0; x < 256; x++) bits[z * 256 + x] = (img.get().getRGB(x, z) >>> 24) >= 10;
    return cloudBits = bits;
  }
  // Redraw the cloud map when the cloud clock or the texture's availability changed.
  private void writeClouds(Window w) {
    Frame there = w.portal.partner().frame();
    World nearWorld = w.portal.frame().world();
    // Far game time, offset by the near world's time of day.
    long near = nearWorld.getGameTime();
    long far = there.world().getGameTime();
    // This is the far world's game time less the near world's time of day, wrapped to 102,400
    // ticks.
    int ticks = (int) Math.floorMod(far - Math.floorMod(near, 24000L), (long) CLOUD_PERIOD_TICKS);
    boolean real = w.farEnv == 0; // cloud texture applies to the overworld.
    boolean[] bits = real ? cloudBits() : null;
    int ready = bits != null ? 1 : 0;
    int row = 8064;
    // Nothing is redrawn unless the cloud clock moved or the ready flag stored at offset 16
    // changed.
    if (ticks == w.cloudTicks && w.clouds.pixels[row + 16] == colours.symbol(ready)) return;
    w.cloudTicks = ticks;
    byte[] px = new byte[WIDTH * 128];
    if (bits != null) {
      // seven texture bits to a pixel
      for (int p = 0; p * 7 < bits.length; p++) {
        int v = 0;
        for (int b = 0; b < 7 && p * 7 + b < bits.length; b++) if (bits[p * 7 + b]) v |= 1 << b;
        int r = p / WIDTH; if (r >= 63) r++; // skip the header row
        px[r * WIDTH + p % WIDTH] = colours.symbol(v);
      }
    }
    writeHeader(w, px, CLOUDS, null);
    // Positions wrap at 192 * 16 = 3072 blocks, so fx / 200 is at most 15.
    int fx = Math.floorMod((int) Math.floor(there.worldX(0, 0)), 192 * 16);
    int fz = Math.floorMod((int) Math.floor(there.worldZ(0, 0)), 192 * 16);
    int fy = (int) Math.floor(there.worldY(0)) + BASE + 1000;
    // The cloud fields start at offset 16, where slab maps keep their table. For example, ticks =
    // 50000 is written as 1, 50 and 0.
    int[] fields = { ready, fx / 200, fx % 200, fz / 200, fz % 200, there.facing(), fy / 200, fy % 200, ticks / 40000, (ticks / 200) % 200, ticks % 200 };
    for (int i = 0; i < fields.length; i++) px[row + 16 + i] = colours.symbol(fields[i]);
      System.arraycopy(px, 0, w.clouds.pixels, 0, px.length);
      w.clouds.version++;
  }
  /** The portal whose window an entity belongs to, if any. */
  public Optional<Portal> portalOf(Entity entity) {
    for (Window w : windows.values()) if (entity.getScoreboardTags().contains(w.tag)) return Optional.of(w.portal);
    return Optional.empty();
  }
  /** One line per open window listing each slab map's id and version, for debugging. */
  public List<String> describe() {
    List<String> out = new ArrayList<>();
    for (Window w : windows.values()) {
      StringBuilder b = new StringBuilder("window at " + w.portal.frame().middle().toVector() + ":");
      for (int k = 0; k < w.maps.size(); k++) b.append(" ").append(w.maps.get(k).getId()).append("v").append(w.layers.get(k).version);
      out.add(b.toString());
    }
    return out;
  }
  /** Remove every entity tagged "portals_window" in every world, including frames that
   *  belong to no open window. */
  public void sweep() {
    for (World world : Bukkit.getWorlds()) for (Entity e : world.getEntities())
      if (e.getScoreboardTags().contains("portals_window")) e.remove();
  }
}
