package ai.resourcepack.addons.gokarts.libs.common.datapack;

/**
 * Builds the {@code pack.mcmeta} written into a generated datapack.
 *
 * <p>The pack format is bounded below by the given minimum and above by an open-ended sentinel.
 */
public final class DataPackMeta {

    /** "supported through whatever ships next". */
    private static final int OPEN_ENDED = 9999;

    /**
     * Static helpers only; not instantiable.
     */
    private DataPackMeta() {}

    /**
     * @param description shown in the world's pack list
     * @param minFormat   the oldest {@code pack_format} this datapack loads on
     */
    public static String mcmeta(String description, int minFormat) {
        // The minimum and the open-ended top are written both as pack_format with
        // supported_formats and as min_format with max_format, so clients reading either pair of
        // keys see the same range.
        return "{\n"
                + "  \"pack\": {\n"
                + "    \"description\": \"" + description + "\",\n"
                + "    \"pack_format\": " + minFormat + ",\n"
                + "    \"supported_formats\": { \"min_inclusive\": " + minFormat
                + ", \"max_inclusive\": " + OPEN_ENDED + " },\n"
                + "    \"min_format\": " + minFormat + ",\n"
                + "    \"max_format\": " + OPEN_ENDED + "\n"
                + "  }\n}\n";
    }
}
