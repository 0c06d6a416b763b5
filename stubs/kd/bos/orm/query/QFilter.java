/*
 * Stand-in for the platform's query filter (the platform cannot be had). A filter is one
 * condition on a property, possibly a dotted reference path, to which and()/or() chain others:
 * x.and(y) means (x) AND (y). The query stand-in renders it as SQL with ? parameters.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The SQL condition, each property turned into a column by the given function and each value added to params.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = condition(column, params);
        for (Object[] nest : nests) {
            sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(column, params) + ")";
        }
        return sql;
    }

    private String condition(Function<String, String> column, List<Object> params) {
        String col = column.apply(property);
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "is null":
            case "is not null":
                return col + " " + op;
            case "in":
                List<Object> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : Arrays.asList((Object[]) value);
                if (values.isEmpty()) {
                    return "1 = 0";
                }
                params.addAll(values);
                return col + " " + op + " (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
            case "=":
            case "!=":
            case "<":
            case "<=":
            case ">=":
            case "like":
            case "not like":
                params.add(value);
                return col + " " + op + " ?";
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }
}
