/*
 * Stand-in for the platform data engine's expression language (the engine itself cannot be had).
 * Parses the expressions the report plug-ins pass to filter, select, addField and updateField:
 * numbers, 'text', null, names, + - * / and brackets, comparisons, and/or/not, is [not] null,
 * [not] in (...), case when ... then ... else ... end, to_char, cast and uuid().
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

    /** A parsed expression, evaluated over one row whose values are looked up by name. */
    public interface Node {
        Object eval(Function<String, Object> row);
    }

    /** A select item: its expression and the column name it gives. */
    public static final class Item {
        public final Node node;
        public final String name;

        Item(Node node, String name) {
            this.node = node;
            this.name = name;
        }
    }

    private static final List<String> KEYWORDS = List.of("and", "or", "not", "is", "null", "in", "like",
            "case", "when", "then", "else", "end", "as", "true", "false");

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

    /** Parses "expr", "expr as alias" or "expr alias"; a plain name keeps its own name. */
    public static Item parseItem(String text) {
        Expr p = new Expr(text);
        int start = p.pos;
        Node n = p.or();
        String name = p.tokens.subList(start, p.pos).size() == 1 ? p.tokens.get(start) : text.trim();
        if (p.accept("as") || (p.pos == p.tokens.size() - 1 && isName(p.peek()))) {
            name = p.next();
        }
        p.expectEnd(text);
        return new Item(n, name);
    }

    /** Splits a field list on the commas that stand outside brackets and quotes. */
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
                while (j < s.length() && !(s.charAt(j) == '\'' && (j + 1 >= s.length() || s.charAt(j + 1) != '\''))) {
                    j += s.charAt(j) == '\'' ? 2 : 1;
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
            } else if ((c == '<' || c == '>' || c == '!') && j < s.length() && (s.charAt(j) == '=' || s.charAt(j) == '>')) {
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
            Node a = l, b = and();
            l = r -> truth(a.eval(r)) || truth(b.eval(r));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (accept("and")) {
            Node a = l, b = not();
            l = r -> truth(a.eval(r)) && truth(b.eval(r));
        }
        return l;
    }

    private Node not() {
        if (accept("not")) {
            Node a = not();
            return r -> !truth(a.eval(r));
        }
        return comparison();
    }

    private Node comparison() {
        Node l = additive();
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return r -> (l.eval(r) == null) != negate;
        }
        boolean negate = accept("not");
        if (accept("in")) {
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
                boolean found = list.stream().anyMatch(n -> Integer.valueOf(0).equals(compare(v, n.eval(r))));
                return found != negate;
            };
        }
        String op = peek();
        if (op != null && List.of("=", "!=", "<>", "<", "<=", ">", ">=").contains(op)) {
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
                    case "=": return c == 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    default: return c != 0;
                }
            };
        }
        return l;
    }

    private Node additive() {
        Node l = multiplicative();
        while ("+".equals(peek()) || "-".equals(peek())) {
            char op = next().charAt(0);
            Node a = l, b = multiplicative();
            l = r -> arith(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node multiplicative() {
        Node l = unary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            char op = next().charAt(0);
            Node a = l, b = unary();
            l = r -> arith(op, a.eval(r), b.eval(r));
        }
        return l;
    }

    private Node unary() {
        if (accept("-")) {
            Node a = unary();
            return r -> arith('-', 0L, a.eval(r));
        }
        return primary();
    }

    private Node primary() {
        String t = next();
        if (t.startsWith("'")) {
            String v = t.substring(1, t.length() - 1).replace("''", "'");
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
            case "true":
            case "false":
                Boolean b = Boolean.valueOf(t);
                return r -> b;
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
        Node otherwise = accept("else") ? or() : r -> null;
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
            String type = next().toLowerCase();
            expect(")");
            return r -> {
                Object v = arg.eval(r);
                if (v == null) {
                    return null;
                }
                if (type.startsWith("long") || type.startsWith("int")) {
                    return toBig(v).longValue();
                }
                return type.startsWith("bigdecimal") ? toBig(v) : text(v);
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
        BigDecimal x = toBig(a), y = toBig(b);
        BigDecimal v;
        switch (op) {
            case '+': v = x.add(y); break;
            case '-': v = x.subtract(y); break;
            case '*': v = x.multiply(y); break;
            default: return x.divide(y, MathContext.DECIMAL64);
        }
        return integral(a) && integral(b) ? (Object) v.longValue() : v;
    }

    /** Compares two values; text against a number compares as numbers; null when either is null. */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBig(a).compareTo(toBig(b));
            } catch (NumberFormatException e) {
                return text(a).compareTo(text(b));
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return text(a).compareTo(text(b));
    }
}
