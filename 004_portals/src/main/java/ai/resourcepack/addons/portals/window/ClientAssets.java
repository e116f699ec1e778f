package ai.resourcepack.addons.portals.window;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Block textures from the Minecraft client jar, downloaded once through Mojang's version manifest
 * and cached under {@code dataFolder/cache}. Until the jar is open, and when the download is
 * switched off, windows draw blocks in their map colours.
 */
public final class ClientAssets {

    private static final String MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /** The system property that points the download at another version manifest. */
    private static final String MANIFEST_PROPERTY = "clientassets.manifest";

    /**
     * Volatile because the jar is set on the async download thread and read from the main thread.
     */
    private volatile ZipFile jar;

    /** Opens the cached client jar, or downloads it asynchronously and then opens it; {@code whenReady}
     *  runs once the jar is open (on the main thread after a download). With downloads off it only
     *  logs that windows stay in their map colours. Failures are logged and windows keep their colours. */
    public void load(Plugin plugin, boolean download, Runnable whenReady) {
        // Keeps the leading dotted number of the Bukkit version, e.g. "1.21.4-R0.1-SNAPSHOT" gives
        // "1.21.4", which is matched against the manifest ids; with no match the whole string is
        // used.
        Matcher m = Pattern.compile("^\\d+(?:\\.\\d+)*").matcher(Bukkit.getBukkitVersion());
        String version = m.find() ? m.group() : Bukkit.getBukkitVersion();
        File file = new File(plugin.getDataFolder(), "cache/client-" + version + ".jar");
        // A cached jar that fails to open falls through to a fresh download, which replaces it.
        if (file.isFile() && open(plugin, file)) { whenReady.run(); return; }
        if (!download) {
            plugin.getLogger().info("Block textures are off (textures.download: false): "
                    + "windows draw blocks in their map colours.");
            return;
        }
        // The download runs off the main thread; only a successful open hands whenReady back to
        // the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.getLogger().info("Downloading the Minecraft " + version
                        + " client from Mojang for its block textures (once)...");
                fetch(version, file);
                if (open(plugin, file)) Bukkit.getScheduler().runTask(plugin, whenReady);
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not download the client jar; windows draw blocks in their map colours.", e);
            }
        });
    }

    private boolean open(Plugin plugin, File file) {
        try {
            jar = new ZipFile(file);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("The cached client jar is unreadable (" + e.getMessage()
                    + "); delete it to download it again.");
            return false;
        }
    }

    /** Mojang's manifest -> version -> client download, streamed to a {@code .part} file and then moved to {@code to}. */
    private static void fetch(String version, File to) throws IOException {
        JsonObject manifest = json(System.getProperty(MANIFEST_PROPERTY, MANIFEST));
        String url = null;
        for (JsonElement v : manifest.getAsJsonArray("versions")) {
            JsonObject o = v.getAsJsonObject();
            // The first manifest entry whose id equals the version wins.
            if (o.get("id").getAsString().equals(version)) { url = o.get("url").getAsString(); break; }
        }
        if (url == null) throw new IOException("Mojang's manifest has no version " + version);
        String client = json(url).getAsJsonObject("downloads")
                .getAsJsonObject("client").get("url").getAsString();
        to.getParentFile().mkdirs();
        // Streaming into a .part file means the final name only ever holds a complete jar, so the
        // isFile check in load never picks up a half-written download.
        File part = new File(to.getPath() + ".part");
        try (InputStream in = URI.create(client).toURL().openStream()) {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static JsonObject json(String url) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public boolean ready() { return jar != null; }

    /** Closes the open jar, so a disabled plugin keeps no handle on it. */
    public void close() {
        ZipFile z = jar;
        jar = null;
        if (z == null) return;
        try {
            z.close();
        } catch (IOException ignored) {
            // The handle is gone either way.
        }
    }

    /** The JSON at {@code assets/minecraft/<path>} in the jar, empty when missing or unreadable. */
    public Optional<JsonObject> readJson(String path) {
        // Reads the volatile field once so the null check and the lookup use the same jar.
        ZipFile z = jar;
        if (z == null) return Optional.empty();
        ZipEntry e = z.getEntry("assets/minecraft/" + path);
        if (e == null) return Optional.empty();
        try (InputStream in = z.getInputStream(e)) {
            return Optional.of(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException | RuntimeException ex) {
            return Optional.empty();
        }
    }

    public Optional<BufferedImage> image(String path) {
        ZipFile z = jar;
        if (z == null) return Optional.empty();
        ZipEntry e = z.getEntry("assets/minecraft/" + path);
        if (e == null) return Optional.empty();
        try (InputStream in = z.getInputStream(e)) {
            // ImageIO.read gives null when no reader handles the data; that also becomes empty.
            return Optional.ofNullable(ImageIO.read(in));
        } catch (IOException ex) {
            return Optional.empty();
        }
    }
}
