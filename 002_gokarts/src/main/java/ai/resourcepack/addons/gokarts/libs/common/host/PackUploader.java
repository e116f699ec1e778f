package ai.resourcepack.addons.gokarts.libs.common.host;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Gets an add-on's resource pack onto the pack host so its players can fetch it.
 *
 * <p>A pack is addressed by its SHA-1. Each call probes a cheap {@code touch} first and uploads
 * only on a miss. Busy answers (429, 5xx) are retried up to three times, waiting
 * {@code retryMillis} between attempts.
 */
public final class PackUploader {

    public static final String HOST = "https://packs.maker.example";
    /** The largest pack the host takes, 95 MiB. */
    public static final long MAX_BYTES = 95L << 20;
    /** The host's touch threshold, in hours. */
    public static final long TOUCH_HOURS = 6;

    /**
     * Counts touches, so three attempts mean at most two waits; at the default 30 s that is up to
     * 60 s asleep.
     */
    private static final int ATTEMPTS = 3;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private final String base;
    private final String agent;
    private final long retryMillis;

    public PackUploader(String base, String agent) {
        this(base, agent, 30_000);
    }

    /** Lets the wait between attempts be set; a zero retry does not wait at all. */
    public PackUploader(String base, String agent, long retryMillis) {
        // One trailing slash is trimmed so links never contain "//". Only one is removed.
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.agent = agent;
        this.retryMillis = retryMillis;
    }

    public String base() {
        return base;
    }

    /** The {@code .zip} link the host serves for {@code sha1}, whether or not it exists yet. */
    public String linkFor(String sha1) {
        return base + "/h/" + sha1 + ".zip";
    }

    /**
     * Makes sure {@code sha1}'s bytes are on the host, uploading them on a miss, and returns the
     * link to hand out.
     *
     * @throws IOException the host refused the pack (an HTTP 400/413 carries the host's reason),
     *                     the pack is too large, or the host is still busy after the last attempt
     */
    public String ensure(String sha1, Path file, String what) throws IOException, InterruptedException {
        // The size is read up front for the limit check. The body is built lazily, once per upload
        // attempt.
        return ensure(sha1, Files.size(file), what, () -> HttpRequest.BodyPublishers.ofFile(file));
    }

    /** The same, for a pack held in memory. */
    public String ensure(String sha1, byte[] bytes, String what) throws IOException, InterruptedException {
        return ensure(sha1, bytes.length, what, () -> HttpRequest.BodyPublishers.ofByteArray(bytes));
    }

    private String ensure(String sha1, long size, String what, Body body)
            throws IOException, InterruptedException {
        // Every attempt starts with a fresh touch, so a pack that landed during a busy answer is
        // found without uploading it again.
        for (int attempt = 1; ; attempt++) {
            int touched = touch(sha1);
            if (touched == 200) {
                return linkFor(sha1); // already on the host
            }
            int outcome = touched;
            if (touched == 404) {
                outcome = upload(sha1, size, what, body);
                if (outcome == 201 || outcome == 200) {
                    return linkFor(sha1);
                }
                // 429 and 5xx fall through to a retry. Any other status, such as 403, ends the
                // call at once.
                if (outcome != 429 && outcome < 500) {
                    throw new UploadException("the pack host refused " + what + " (HTTP "
                            + outcome + ")");
                }
            } else if (touched != 429 && touched < 500) {
                throw new UploadException("the pack host answered HTTP " + touched + " for " + what);
            }
            if (attempt >= ATTEMPTS) {
                throw new UploadException("the pack host is busy or down (HTTP " + outcome + ")");
            }
            // Zero returns at once; an interrupt surfaces as InterruptedException.
            Thread.sleep(retryMillis);
        }
    }

    /** 200 = already here, 404 = a miss, 429/5xx = busy. */
    private int touch(String sha1) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/h/" + sha1 + "/touch"))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", agent)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        // Only the status matters, so the body is discarded.
        return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** Returns the host's status; 400/413 throw with the host's reason. */
    private int upload(String sha1, long size, String what, Body body)
            throws IOException, InterruptedException {
        // Checked only on a miss, so a pack already on the host gets its link whatever its size.
        // The limit is 99,614,720 bytes, and the MB figures are truncated.
        if (size > MAX_BYTES) {
            throw new UploadException(what + " is " + (size >> 20)
                    + " MB, and the pack host takes at most " + (MAX_BYTES >> 20) + " MB");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(linkFor(sha1)))
                .timeout(Duration.ofMinutes(10))
                .header("User-Agent", agent)
                .header("Content-Type", "application/zip")
                .PUT(body.get())
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Only these two statuses throw here; every other status goes back to ensure to decide.
        if (response.statusCode() == 400 || response.statusCode() == 413) {
            throw new UploadException("the pack host refused " + what + ": "
                    + response.body().trim());
        }
        return response.statusCode();
    }

    /** A terminal upload outcome, carrying the host's own words where it sent them. */
    public static final class UploadException extends IOException {
        public UploadException(String message) {
            super(message);
        }
    }

    /** Supplies a fresh request body for each upload attempt. */
    private interface Body {
        HttpRequest.BodyPublisher get() throws IOException;
    }
}
