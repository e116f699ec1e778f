// Stand-in for RP Engine: installs an addon's bundled content into the engine's content folder.
package ai.resourcepack.engine.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;

import ai.resourcepack.engine.RPEnginePlugin;

public final class AddonContent {
    private AddonContent() {
    }

    /**
     * Copies {@code content/<namespace>/**} from the addon's jar (or classes folder) into the engine's
     * {@code content/<namespace>/}; true when a file was added or changed.
     */
    public static boolean install(Plugin addon, RPEnginePlugin engine, String namespace) throws IOException {
        Path target = engine.getDataFolder().toPath().resolve("content").resolve(namespace);
        String prefix = "content/" + namespace + "/";
        Path source;
        try {
            source = Path.of(addon.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        boolean changed = false;
        if (Files.isDirectory(source)) {
            Path root = source.resolve(prefix);
            if (!Files.isDirectory(root)) throw new IOException("No " + prefix + " in " + source);
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        changed |= write(target.resolve(root.relativize(file).toString()), in);
                    }
                }
            }
            return changed;
        }
        try (JarFile jar = new JarFile(source.toFile())) {
            boolean found = false;
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
                found = true;
                try (InputStream in = jar.getInputStream(entry)) {
                    changed |= write(target.resolve(entry.getName().substring(prefix.length())), in);
                }
            }
            if (!found) throw new IOException("No " + prefix + " in " + source);
        }
        return changed;
    }

    private static boolean write(Path to, InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (Files.exists(to) && Arrays.equals(Files.readAllBytes(to), bytes)) return false;
        Files.createDirectories(to.getParent());
        Files.write(to, bytes);
        return true;
    }
}
