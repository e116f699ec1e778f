// Stand-in for the game's download servers: a version manifest, each version's JSON and its client jar, for the versions it is given.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small asset server on this machine. 004's client download reads its version manifest from the
 * URL in the system property {@code clientassets.manifest}; {@link #manifest()} gives that value.
 * Run alone: {@code java -cp <stubs jar> standin.AssetServer <port> [version=client jar...]}.
 */
public final class AssetServer {

    /** The property the client download reads the manifest URL from. */
    static final String MANIFEST = "clientassets.manifest";
    private static AssetServer local;

    private final Map<String, Path> jars = new ConcurrentHashMap<>();
    private final HttpServer http;

    /** Starts a server on the port (0: any free one). */
    public AssetServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // /manifest.json lists the versions, /<version>.json names its client, /<version>.jar is the client.
        http.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Path jar = jars.get(name.replaceFirst("\\.(json|jar)$", ""));
            JsonObject json = null;
            if (name.equals("manifest.json")) {
                JsonArray versions = new JsonArray();
                for (String version : jars.keySet()) {
                    JsonObject v = new JsonObject();
                    v.addProperty("id", version);
                    v.addProperty("url", base() + version + ".json");
                    versions.add(v);
                }
                json = new JsonObject();
                json.add("versions", versions);
            } else if (jar != null && name.endsWith(".json")) {
                JsonObject client = new JsonObject(), downloads = new JsonObject();
                client.addProperty("url", base() + name.replace(".json", ".jar"));
                downloads.add("client", client);
                json = new JsonObject();
                json.add("downloads", downloads);
            }
            byte[] body = json != null ? json.toString().getBytes(StandardCharsets.UTF_8)
                    : jar != null && name.endsWith(".jar") ? Files.readAllBytes(jar) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        http.start();
    }

    /** The in-process server the host points the client download at when no manifest is set. */
    public static synchronized AssetServer local() {
        if (local == null) local = new AssetServer(0);
        return local;
    }

    /** Serves this client jar for the version from now on. */
    public AssetServer version(String version, Path clientJar) {
        jars.put(version, clientJar);
        return this;
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The value of clientassets.manifest that points the client download here. */
    public String manifest() {
        return base() + "manifest.json";
    }

    public static void main(String[] args) {
        AssetServer server = new AssetServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            server.version(pair[0], Path.of(pair[1]));
        }
        System.out.println("Asset server up; run the host with -D" + MANIFEST + "=" + server.manifest());
    }
}
