// Stand-in for RP Engine: how a model's item is made (the defaults only).
package ai.resourcepack.engine.api;

public final class ItemOptions {
    private static final ItemOptions DEFAULTS = new ItemOptions();

    private ItemOptions() {
    }

    public static ItemOptions defaults() { return DEFAULTS; }
}
