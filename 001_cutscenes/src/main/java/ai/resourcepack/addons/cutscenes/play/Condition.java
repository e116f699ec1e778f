/*
 * Evaluates a boolean expression string by recursive descent: test builds a parser over the text,
 * or() calls and(), which calls unary(), and unary either negates, descends into parentheses or
 * hands a raw atom to atom(). Every step shares the cursor pos and moves it past what it consumed,
 * so the methods must run in this nesting order. Atoms are "contains" checks, comparisons,
 * prefixed fact lookups or bare values, with Facts supplying text substitution and lookups. Any
 * parse error or leftover text yields false.
 */
package ai.resourcepack.addons.cutscenes.play;

import java.util.Locale;

/** Tiny expression evaluator. */
public final class Condition {

    /** What the expression can read from. */
    public interface Facts {
        /** Substitute values into the text. */
        String fill(String text);
        /** {@code perm:}, {@code tag:}, {@code seen:}, {@code world:}, {@code holding:}. */
        boolean has(String kind, String argument);
    }

    /**
     * Two-character operators are tried first, so "a >= 3" splits on ">=" rather than on ">".
     */
    private static final String[] OPS = {">=", "<=", "==", "!=", ">", "<"};
    private static final String[] PREFIXES = {"perm", "tag", "seen", "world", "holding"};

    private final String src;
    private final Facts facts;
    private int pos;

    private Condition(String src, Facts facts) {
        this.src = src;
        this.facts = facts;
    }

    /** True when {@code expression} allows it. Never throws; nonsense returns false. */
    public static boolean test(String expression, Facts facts) {
        if (expression == null || expression.isBlank()) return false;
        try {
            Condition c = new Condition(expression, facts);
            boolean v = c.or();
            c.ws();
            // Text left after the top-level expression, as in "a) b", makes the result false even
            // when v is true.
            return c.pos >= c.src.length() && v;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean or() {
        boolean v = and();
        for (ws(); src.startsWith("||", pos); ws()) {
            pos += 2;
            // The right operand is always parsed, even when v is already true, so pos moves past
            // it before the next operator is checked.
            boolean r = and();
            v = v || r;
        }
        return v;
    }

    private boolean and() {
        boolean v = unary();
        for (ws(); src.startsWith("&&", pos); ws()) {
            pos += 2;
            boolean r = unary();
            v = v && r;
        }
        return v;
    }

    private boolean unary() {
        ws();
        if (pos >= src.length()) throw new IllegalArgumentException("ends early");
        char c = src.charAt(pos);
        // A '!' that begins "!=" is not negation; it is left to the atom as a comparison operator.
        if (c == '!' && !src.startsWith("!=", pos)) {
            pos++;
            return !unary();
        }
        if (c == '(') {
            pos++;
            boolean v = or();
            ws();
            if (pos < src.length() && src.charAt(pos) == ')') pos++;
            else throw new IllegalArgumentException("unclosed");
            return v;
        }
        return atom(readAtom());
    }

    /** Read until {@code &&}, {@code ||} or an unmatched {@code )}, keeping parentheses balanced. */
    private String readAtom() {
        int start = pos;
        int depth = 0;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // Operators inside nested parentheses, as in "f(a&&b)", stay part of the atom.
            if (depth == 0 && (src.startsWith("&&", pos) || src.startsWith("||", pos))) break;
            if (c == '(') depth++;
            if (c == ')') { if (depth == 0) break; depth--; }
            pos++;
        }
        String atom = src.substring(start, pos).trim();
        if (atom.isEmpty()) throw new IllegalArgumentException("empty");
        return atom;
    }

    private boolean atom(String atom) {
        String lower = atom.toLowerCase(Locale.ROOT);

        // " contains " is checked before OPS, so it wins over any comparison operator in the same
        // atom; a match at index 0 has no left side and is ignored.
        int containsAt = lower.indexOf(" contains ");
        if (containsAt > 0) {
            String a = value(atom.substring(0, containsAt));
            String b = value(atom.substring(containsAt + " contains ".length()));
            return a.toLowerCase(Locale.ROOT).contains(b.toLowerCase(Locale.ROOT));
        }

        for (String op : OPS) {
            int at = indexOfOp(atom, op);
            // An operator at index 0 has no left operand, so the atom falls through to the prefix
            // and bare-value checks.
            if (at > 0) {
                String a = value(atom.substring(0, at));
                String b = value(atom.substring(at + op.length()));
                return compare(a, b, op);
            }
        }

        for (String p : PREFIXES) {
            if (lower.startsWith(p + ":")) {
                // Only the text after the colon is trimmed and filled, so "tag: vip" calls
                // has("tag", "vip").
                return facts.has(p, facts.fill(atom.substring(p.length() + 1).trim()));
            }
        }

        return truthy(value(atom));
    }

    /** A one-character operator must not be the start of a two-character one. */
    private static int indexOfOp(String atom, String op) {
        for (int from = 0;;) {
            int at = atom.indexOf(op, from);
            if (at < 0) return -1;
            // For ">" in "a>=3", the match at index 1 is followed by '=', so the search continues
            // from index 2 and finds no standalone ">".
            boolean partOfLonger = op.length() == 1 && at + 1 < atom.length()
                    && atom.charAt(at + 1) == '=';
            boolean afterBang = op.equals("=") && at > 0 && atom.charAt(at - 1) == '!';
            if (!partOfLonger && !afterBang) return at;
            from = at + 1;
        }
    }

    /** Quotes around a literal are dropped; the text is then filled. */
    private String value(String raw) {
        String v = raw.trim();
        // A value wrapped in matching quotes loses them before filling, so "'5'" becomes 5.
        if (v.length() >= 2 && ((v.startsWith("\"") && v.endsWith("\""))
                || (v.startsWith("'") && v.endsWith("'")))) v = v.substring(1, v.length() - 1);
        return facts.fill(v).trim();
    }

    static boolean compare(String a, String b, String op) {
        Double x = number(a);
        Double y = number(b);
        // Both sides numeric compare as numbers: "1,000" > "999" is 1000 > 999, true.
        if (x != null && y != null) return switch (op) {
            case "==" -> x.doubleValue() == y.doubleValue();
            case "!=" -> x.doubleValue() != y.doubleValue();
            case ">=" -> x >= y;
            case "<=" -> x <= y;
            case ">" -> x > y;
            case "<" -> x < y;
            default -> false;
        };
        // Text operands support only == and !=, ignoring case; ordering operators give false.
        return switch (op) {
            case "==" -> a.equalsIgnoreCase(b);
            case "!=" -> !a.equalsIgnoreCase(b);
            default -> false;
        };
    }

    static Double number(String s) {
        // Commas are dropped so "1,000" parses as 1000; NaN and infinities return null.
        String t = s.replace(",", "").trim();
        if (t.isEmpty()) return null;
        try {
            double d = Double.parseDouble(t);
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A bare value with no operator. */
    static boolean truthy(String v) {
        // Otherwise only a nonzero number counts, so "no", "false" and plain text are false.
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")) return true;
        Double n = number(v);
        return n != null && n.doubleValue() != 0.0;
    }

    private void ws() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }
}
