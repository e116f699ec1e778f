// Stand-in for a resource site's update page: answers GET /<resource> with the latest version as plain text, as set by whoever runs it.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small update server on this machine. The update check reads the page named by the system
 * property {@code updatecheck.page} ({@code %d} is the resource id); {@link #page()} gives that
 * value. Run alone: {@code java -cp <stubs jar> standin.UpdateServer <port> [resource=version...]}.
 */
public final class UpdateServer {

    /** The property the update check reads its page from. */
    static final String PAGE = "updatecheck.page";
    private static UpdateServer local;

    private final Map<Integer, String> latest = new ConcurrentHashMap<>();
    private final HttpServer http;

    private UpdateServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String version = null;
            try {
                version = latest.get(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)));
            } catch (NumberFormatException notAResource) {
                // answered as unknown below
            }
            byte[] body = (version == null ? "unknown resource" : version).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    /** Starts a server on the port (0: any free one). */
    public static UpdateServer start(int port) throws IOException {
        return new UpdateServer(port);
    }

    /** The in-process server the host points update checks at when no page is set. */
    public static synchronized UpdateServer local() {
        try {
            if (local == null) local = start(0);
            return local;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Answers this version for the resource from now on (null: unknown again). */
    public UpdateServer latest(int resource, String version) {
        if (version == null) latest.remove(resource);
        else latest.put(resource, version);
        return this;
    }

    /** The value of updatecheck.page that points the update check here. */
    public String page() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/%d";
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            server.latest(Integer.parseInt(pair[0]), pair[1]);
        }
        System.out.println("Update server up; run the host with -D" + PAGE + "=" + server.page());
    }
}
