// Stand-in for the cutscene web editor's service: keeps the sessions a server opens, and lets a person put an
// edited scene (the revision goes up) or ask for a play (the play revision goes up); the server polls and pulls.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes: POST /sessions (an open request: kind, label, cutscene {id, scene, ...}) answers {id, url, pullToken,
 * expiresAt, revision}; GET /sessions/&lt;id&gt; the status {revision, playRevision, opened, expiresAt}; GET
 * /sessions/&lt;id&gt;/pull the scene of the latest revision; PUT /sessions/&lt;id&gt;/scene (a scene document) and POST
 * /sessions/&lt;id&gt;/play are what the person in the editor does. Both GETs need the pull token.
 * Run alone: {@code java -cp <stubs jar> standin.EditorServer <port>}.
 */
public final class EditorServer {
    private static final Gson GSON = new Gson();
    private static EditorServer local;

    /** One editing session. */
    static final class Session {
        final String id, token = UUID.randomUUID().toString(), kind, label, scene;
        JsonObject document;
        int revision = 1, playRevision;
        Instant expires = Instant.now().plus(Duration.ofHours(1));

        Session(String id, String kind, String label, String scene, JsonObject document) {
            this.id = id;
            this.kind = kind;
            this.label = label;
            this.scene = scene;
            this.document = document;
        }
    }

    private final HttpServer http;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private int numbers;

    private EditorServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/sessions", this::handle);
        http.start();
    }

    public static EditorServer start(int port) throws IOException {
        return new EditorServer(port);
    }

    /** The in-process editor the runner's editor lines act on (started by "editor start"). */
    public static synchronized EditorServer local() {
        if (local == null) throw new IllegalStateException("no editor is running; start one with: editor start <port>");
        return local;
    }

    static synchronized EditorServer startLocal(int port) throws IOException {
        if (local == null) local = start(port);
        return local;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange x) throws IOException {
        String[] path = x.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        String method = x.getRequestMethod();
        try {
            if (path.length == 2 && method.equals("POST")) {
                answer(x, 200, opened(JsonParser.parseString(body(x)).getAsJsonObject()));
                return;
            }
            Session s = path.length >= 3 ? sessions.get(path[2]) : null;
            if (s == null || Instant.now().isAfter(s.expires)) {
                answer(x, 404, Map.of("error", "no such session"));
                return;
            }
            String tail = path.length > 3 ? path[3] : "";
            if (method.equals("GET") && !("Bearer " + s.token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                answer(x, 403, Map.of("error", "wrong pull token"));
            } else if (method.equals("GET") && tail.isEmpty()) {
                answer(x, 200, Map.of("id", s.id, "kind", s.kind, "label", s.label, "revision", s.revision,
                        "playRevision", s.playRevision, "opened", true, "expiresAt", s.expires.toString()));
            } else if (method.equals("GET") && tail.equals("pull")) {
                answer(x, 200, Map.of("id", s.id, "kind", s.kind, "revision", s.revision, "files", List.of(), "cutscene", s.document));
            } else if (method.equals("PUT") && tail.equals("scene")) {
                put(s, JsonParser.parseString(body(x)).getAsJsonObject());
                answer(x, 200, Map.of("revision", s.revision));
            } else if (method.equals("POST") && tail.equals("play")) {
                play(s);
                answer(x, 200, Map.of("playRevision", s.playRevision));
            } else {
                answer(x, 404, Map.of("error", "no such route"));
            }
        } catch (RuntimeException e) {
            answer(x, 400, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private synchronized Map<String, Object> opened(JsonObject open) {
        JsonObject cutscene = open.getAsJsonObject("cutscene");
        String scene = cutscene.get("id").getAsString();
        Session s = new Session("s" + ++numbers, open.has("kind") ? open.get("kind").getAsString() : "cutscene",
                open.has("label") ? open.get("label").getAsString() : scene, scene, cutscene.getAsJsonObject("scene"));
        sessions.put(s.id, s);
        Out.print("editor> session " + s.id + " opened on " + scene + " for " + (cutscene.has("opener") ? cutscene.get("opener").getAsString() : "?"));
        return Map.of("id", s.id, "url", url() + "/edit/" + s.id, "pullToken", s.token, "expiresAt", s.expires.toString(), "revision", s.revision);
    }

    /** The newest session on a scene (the runner's lines name scenes). */
    Session session(String scene) {
        List<Session> all = new ArrayList<>(sessions.values());
        all.removeIf(s -> !s.scene.equals(scene));
        all.sort((a, b) -> Integer.compare(Integer.parseInt(b.id.substring(1)), Integer.parseInt(a.id.substring(1))));
        if (all.isEmpty()) throw new IllegalArgumentException("no editor session on " + scene);
        return all.get(0);
    }

    /** The person saves an edited scene. */
    synchronized void put(Session s, JsonObject document) {
        s.document = document;
        s.revision++;
        Out.print("editor> " + s.id + " saved revision " + s.revision);
    }

    /** The person presses play. */
    synchronized void play(Session s) {
        s.playRevision++;
        Out.print("editor> " + s.id + " asks to play (play revision " + s.playRevision + ")");
    }

    void expire(Session s) {
        s.expires = Instant.now().minusSeconds(1);
        Out.print("editor> " + s.id + " expired");
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange x, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        EditorServer server = start(Integer.parseInt(args[0]));
        System.out.println("Editor stand-in on " + server.url());
    }
}
