// Stand-in for RP Engine: one section of a content definition (read from the definition's YAML).
package ai.resourcepack.engine.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class DefinitionNode {
    private static final DefinitionNode EMPTY = new DefinitionNode(Map.of());
    private final Map<String, Object> values;

    public DefinitionNode(Map<?, ?> values) {
        Map<String, Object> copy = new LinkedHashMap<>();
        values.forEach((k, v) -> copy.put(String.valueOf(k), v));
        this.values = copy;
    }

    public static DefinitionNode empty() {
        return EMPTY;
    }

    /** The keys, in the order written. */
    public List<String> keys() {
        return new ArrayList<>(values.keySet());
    }

    /** The raw value under a key (the engine stand-in reads its own keys through it). */
    public Object raw(String key) {
        return values.get(key);
    }

    public Optional<Boolean> bool(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean b) return Optional.of(b);
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Optional.of(Boolean.parseBoolean(s));
        return Optional.empty();
    }

    public Optional<Double> decimal(String key) {
        Object v = values.get(key);
        if (v instanceof Number n) return Optional.of(n.doubleValue());
        if (v instanceof String s) {
            try {
                return Optional.of(Double.parseDouble(s.trim()));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    public Optional<String> string(String key) {
        Object v = values.get(key);
        return v == null || v instanceof Map || v instanceof List ? Optional.empty() : Optional.of(String.valueOf(v));
    }

    public List<String> strings(String key) {
        Object v = values.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) l.forEach(o -> out.add(String.valueOf(o)));
        else if (v != null && !(v instanceof Map)) out.add(String.valueOf(v));
        return out;
    }

    public Optional<DefinitionNode> node(String key) {
        return values.get(key) instanceof Map<?, ?> m ? Optional.of(new DefinitionNode(m)) : Optional.empty();
    }
}
