package ai.resourcepack.addons.portals.window;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Writes the window's text shaders into the resource-pack overlay, filling the placeholders of
 * {@code window/common.glsl} from {@link MapColours#glsl()}.
 */
public final class WindowShader {

    /** Resource-pack overlay directory the shaders are written to. */
    public static final String OVERLAY = "resourcepack/portals_v88/assets/minecraft/shaders/core/";

    /**
     * Only static methods; no instances.
     */
    private WindowShader() { }

    /**
     * Writes {@code text.vsh} and {@code text.fsh} under {@code content}; true when either file changed.
     */
    public static boolean write(Path content, MapColours mapColours) throws IOException {
        // Placeholders are filled in common.glsl only, which then replaces @COMMON@ in each shader.
        String common = fill(read("window/common.glsl"), mapColours.glsl());
        boolean changed = false;
        for (String name : new String[]{"text.vsh", "text.fsh"}) {
            // @COMMON@ is replaced after filling, so placeholders outside common.glsl stay
            // unfilled.
            String text = read("window/" + name).replace("@COMMON@", common);
            Path file = content.resolve(OVERLAY + name);
            // An identical file is left untouched and does not count as changed.
            if (Files.isRegularFile(file) && Files.readString(file, StandardCharsets.UTF_8).equals(text)) continue;
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
            changed = true;
        }
        return changed;
    }

    private static String fill(String text, Map<String, String> placeholders) {
        // @BASE@ is a fixed value, filled before the MapColours placeholders.
        text = text.replace("@BASE@", Integer.toString(-8));
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace(e.getKey(), e.getValue());
        }
        return text;
    }

    private static String read(String resource) throws IOException {
        try (InputStream in = WindowShader.class.getClassLoader().getResourceAsStream(resource)) {
            // getResourceAsStream gives null for a missing resource.
            if (in == null) throw new IOException("missing " + resource + " in the jar");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
