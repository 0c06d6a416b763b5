/*
 * Stand-in for the platform data engine's expression language (the engine itself cannot be had).
 * Parses the expressions the report plug-ins pass to filter, select, addField and updateField:
 * numbers, 'text', null, names, + - * / and brackets, comparisons, and/or, is null,
 * not in (...), case when ... then ... else ... end, to_char, cast and uuid().
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

public final class Expr {

    /**
     * A parsed expression, evaluated over one row whose values are looked up by name.
     */
    public interface Node {
        Object eval(Function<String, Object> row);
    }

    /**
     * A select item: its expression and the column name it gives.
     */
    public static final class Item {
        public final Node node;
        public final String name;

        Item(Node node, String name) {
            this.node = node;
            this.name = name;
        }
    }

    private static final List<String> KEYWORDS = List.of("and", "or", "not", "is", "null", "in",
            "case", "when", "then", "else", "end", "as");

    private final List<String> tokens;
    private int pos;

    private Expr(String text) {
        this.tokens = tokenize(text);
    }

    public static Node parse(String text) {
        Expr p = new Expr(text);
        Node n = p.or();
        p.expectEnd(text);
        return n;
    }

    /**
     * Parses "expr" or "expr as alias"; a plain name keeps its own name.
     */
    public static Item parseItem(String text) {
        Expr p = new Expr(text);
        int start = p.pos;
        Node n = p.or();
        String name = p.tokens.subList(start, p.pos).size() == 1 ? p.tokens.get(start) : text.trim();
        if (p.accept("as")) {
            name = p.next();
        }
        p.expectEnd(text);
        return new Item(n, name);
    }

    /**
     * Splits a field list on the commas that stand outside brackets and quotes.
     */
    public static String[] splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(from, i).trim());
                from = i + 1;
            }
        }
        parts.add(text.substring(from).trim());
        return parts.toArray(new String[0]);
    }

    public static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'') {
                while (j < s.length() && s.charAt(j) != '\'') {
                    j++;
                }
                j++;
            } else if (Character.isDigit(c)) {
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
            } else if ((c == '<' || c == '!') && j < s.length() && s.charAt(j) == '=') {
                j++;
            }
            out.add(s.substring(i, j));
            i = j;
        }
        return out;
    }

    public static boolean isName(String t) {
        return t != null && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') && !KEYWORDS.contains(t.toLowerCase());
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String next() {
        return tokens.get(pos++);
    }

    private boolean accept(String t) {
        if (t.equalsIgnoreCase(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw new IllegalArgumentException("expected " + t + " at " + peek() + " in " + tokens);
        }
    }

    private void expectEnd(String text) {
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("cannot parse '" + text + "' at " + peek());
        }
    }

    private Node or() {
        Node l = and();
        while (accept("or")) {
            Node a = l;
            Node b = and();
            l = r -> truth(a.eval(r)) || truth(b.eval(r));
        }
        return l;
    }

    private Node and() {
        Node l = comparison();
        while (accept("and")) {
            Node a = l;
            Node b = comparison();
            l = r -> truth(a.eval(r)) && truth(b.eval(r));
        }
        return l;
    }

    private Node comparison() {
        Node l = additive();
        // This stub understands only "is null": "is not null", which the engine's expression
        // language accepts, fails at expect("null").
        if (accept("is")) {
            expect("null");
            return r -> l.eval(r) == null;
        }
        if (accept("not")) {
            expect("in");
            expect("(");
            List<Node> list = new ArrayList<>();
            do {
                list.add(additive());
            } while (accept(","));
            expect(")");
            return r -> {
                Object v = l.eval(r);
                if (v == null) {
                    return false;
                }
                return list.stream().noneMatch(n -> Integer.valueOf(0).equals(compare(v, n.eval(r))));
            };
        }
        String op = peek();
        // Only =, !=, <, <= and > are recognised here. The tokenizer splits >= into > and =, so
        // the expression fails to parse, unlike in the engine's language.
        if (op != null && List.of("=", "!=", "<", "<=", ">").contains(op)) {
            pos++;
            if ("=".equals(op) && accept("null")) {
                return r -> l.eval(r) == null;
            }
            Node b = additive();
            return r -> {
                Integer c = compare(l.eval(r), b.eval(r));
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case "=":
                        return c == 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    default:
                        return c != 0;
                }
            };
        }
        return l;
    }

    private Node additive() {
        Node l = multiplicative();
        while ("+".equals(peek()) || "-".equals(peek())) {
            char op = next().charAt(0);
            Node a = l;
            Node b = multiplicative();
            l = r -> arith(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node multiplicative() {
        Node l = primary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            char op = next().charAt(0);
            Node a = l;
            Node b = primary();
            l = r -> arith(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node primary() {
        String t = next();
        if (t.startsWith("'")) {
            String v = t.substring(1, t.length() - 1);
            return r -> v;
        }
        if (Character.isDigit(t.charAt(0))) {
            Object v = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
            return r -> v;
        }
        if ("(".equals(t)) {
            Node n = or();
            expect(")");
            return n;
        }
        switch (t.toLowerCase()) {
            case "null":
                return r -> null;
            case "case":
                return caseWhen();
            default:
                break;
        }
        if (accept("(")) {
            return function(t.toLowerCase());
        }
        if (!isName(t)) {
            throw new IllegalArgumentException("unexpected " + t + " in " + tokens);
        }
        return r -> r.apply(t);
    }

    private Node caseWhen() {
        List<Node[]> branches = new ArrayList<>();
        while (accept("when")) {
            Node cond = or();
            expect("then");
            branches.add(new Node[]{cond, or()});
        }
        expect("else");
        Node otherwise = or();
        expect("end");
        return r -> {
            for (Node[] b : branches) {
                if (truth(b[0].eval(r))) {
                    return b[1].eval(r);
                }
            }
            return otherwise.eval(r);
        };
    }

    private Node function(String name) {
        if ("uuid".equals(name)) {
            expect(")");
            return r -> UUID.randomUUID().toString();
        }
        Node arg = or();
        if ("cast".equals(name)) {
            expect("as");
            // The target type after "as" is skipped. This stub's cast always gives text (a
            // BigDecimal in plain notation) or null, whereas a cast in the engine yields the named
            // type.
            next();
            expect(")");
            return r -> {
                Object v = arg.eval(r);
                return v == null ? null : text(v);
            };
        }
        if ("to_char".equals(name)) {
            expect(",");
            Node pattern = or();
            expect(")");
            return r -> {
                Object v = arg.eval(r);
                return v == null ? null : new SimpleDateFormat((String) pattern.eval(r)).format((Date) v);
            };
        }
        throw new IllegalArgumentException("unknown function " + name);
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    static BigDecimal toBig(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return new BigDecimal(v.toString().trim());
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer;
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return text(a) + text(b);
        }
        BigDecimal x = toBig(a);
        BigDecimal y = toBig(b);
        BigDecimal v;
        switch (op) {
            case '+':
                v = x.add(y);
                break;
            case '-':
                v = x.subtract(y);
                break;
            case '*':
                v = x.multiply(y);
                break;
            default:
                return x.divide(y, MathContext.DECIMAL64);
        }
        return integral(a) && integral(b) ? (Object) v.longValue() : v;
    }

    /**
     * Compares two values; text against a number compares as numbers; null when either is null.
     */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            return toBig(a).compareTo(toBig(b));
        }
        return text(a).compareTo(text(b));
    }
}
