// Stand-in for RP Engine: the id of a piece of content, "namespace:path".
package ai.resourcepack.engine.api;

import java.util.Optional;
import java.util.regex.Pattern;

public record ContentId(String namespace, String path) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    public ContentId {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Bad content id " + namespace + ":" + path);
        }
    }

    /** The id of a namespace and a path; empty when either is not valid. */
    public static Optional<ContentId> of(String namespace, String path) {
        return parse(namespace + ":" + path);
    }

    /** "ns:path"; empty when the text is no valid id. */
    public static Optional<ContentId> parse(String text) {
        if (text == null) return Optional.empty();
        int colon = text.indexOf(':');
        if (colon <= 0 || colon == text.length() - 1) return Optional.empty();
        String ns = text.substring(0, colon), path = text.substring(colon + 1);
        if (!NAMESPACE.matcher(ns).matches() || !PATH.matcher(path).matches()) return Optional.empty();
        return Optional.of(new ContentId(ns, path));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
