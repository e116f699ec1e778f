package ai.resourcepack.addons.cutscenes.record;

import ai.resourcepack.addons.cutscenes.wire.SceneWire;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns raw recording samples into path keys, by throwing most of them away.
 *
 * <p>A ten-minute take is twelve thousand samples. Error-tolerant thinning keeps a key
 * only where the straight line between its neighbours would miss the sample.
 */
final class Takes {

  /** Blocks of position error to tolerate before a sample earns its own key. */
  private static final double KEEP_POS = 0.06;

  /** Degrees of heading or pitch error to tolerate before a sample earns its own key. */
  private static final double KEEP_ANGLE = 3.0;

  private Takes() {}

  /** One recorded tick. Yaw and pitch are the player's or the camera's own. */
  record Sample(int t, double x, double y, double z, float yaw, float pitch, boolean sneaking, String held) {}

  /**
   * Splices a fresh take into the old path. Only what falls inside the recorded window is
   * replaced; everything around it survives.
   */
  static List<SceneWire.Key> splice(List<SceneWire.Key> old, List<SceneWire.Key> take, int start, int end) {
    List<SceneWire.Key> out = new ArrayList<>();
    if (old != null) for (SceneWire.Key k : old) {
      if (k == null) continue;
      // Old keys inside the inclusive window are dropped, so the new take never shares a tick with
      // them. Null keys are dropped too.
      if (k.t < start || k.t > end) out.add(k);
    }
    out.addAll(take);
    out.sort((a, b) -> Integer.compare(a.t, b.t));
    return out;
  }

  /** Thins the samples to keys. The first and last sample are always kept. */
  static List<SceneWire.Key> thin(List<Sample> samples, int[] origin) {
    List<SceneWire.Key> out = new ArrayList<>();
    // Index of the last kept sample. Error is measured from it rather than from the previous
    // sample, so slow drift still adds up to a key.
    int last = 0;
    // Needs at least one sample. With one sample, the first and last keys are duplicates.
    out.add(key(samples.get(0), origin));

    for (int i = 1; i < samples.size() - 1; i++) {
      Sample a = samples.get(last), b = samples.get(i), c = samples.get(i + 1);
      // Where the straight line from A to C would put B.
      double f = (double) (b.t() - a.t()) / Math.max(1, c.t() - a.t());
      double dx = a.x() + (c.x() - a.x()) * f - b.x();
      double dy = a.y() + (c.y() - a.y()) * f - b.y();
      double dz = a.z() + (c.z() - a.z()) * f - b.z();
      // Wrapping makes a turn from 179 to -179 count as 2 degrees, not 358.
      double yaw = Math.abs(wrap(a.yaw() + wrap(c.yaw() - a.yaw()) * f - b.yaw()));
      double pitch = Math.abs(a.pitch() + (c.pitch() - a.pitch()) * f - b.pitch());

      // 0.0036 is KEEP_POS squared, which compares distances without a square root.
      boolean off = dx * dx + dy * dy + dz * dz > 0.0036
          || yaw > KEEP_ANGLE || pitch > KEEP_ANGLE;
      // Keep at least one key a second, even on a straight run.
      if (off || b.t() - a.t() >= 20) {
        out.add(key(b, origin));
        last = i;
      }
    }
    out.add(key(samples.get(samples.size() - 1), origin));
    return out;
  }

  private static SceneWire.Key key(Sample s, int[] o) {
    SceneWire.Key k = new SceneWire.Key();
    k.t = s.t();
    // Rounded to three decimals. An x of 100.12345 with origin 96 becomes 4.123.
    k.pos = new double[] { round(s.x() - o[0]), round(s.y() - o[1]), round(s.z() - o[2]) };
    k.yaw = Math.round(s.yaw() * 10f) / 10f;
    k.pitch = Math.round(s.pitch() * 10f) / 10f;
    // Linear between recorded samples keeps the captured timing.
    k.ease = "linear";
    return k;
  }

  /** Rounds to three decimal places. */
  private static double round(double v) { return Math.round(v * 1000) / 1000.0; }

  private static double wrap(double d) {
    // Maps into [-180, 180). Java keeps the sign on remainders, so 350 becomes -10 and -190
    // becomes 170.
    d %= 360;
    if (d >= 180) d -= 360;
    if (d < -180) d += 360;
    return d;
  }
}
