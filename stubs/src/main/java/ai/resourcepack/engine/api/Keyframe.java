// Stand-in for RP Engine: one keyframe of an animation channel (time in seconds, a three-value vector).
package ai.resourcepack.engine.api;

public class Keyframe {
    public double time;
    public float[] value;
    public String interpolation;

    public Keyframe(double time, float[] value, String interpolation) {
        this.time = time;
        this.value = value;
        this.interpolation = interpolation;
    }
}
