/*
 * Stand-in for the platform data engine's data set (the engine itself cannot be had): an
 * in-memory table whose operations each return a new set. Like the engine's, a set is iterated
 * once; copy() gives another pass over the same rows.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

public class DataSet implements Iterable<Row> {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private boolean iterated;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> rows() {
        return rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    @Override
    public Iterator<Row> iterator() {
        if (iterated) {
            throw new IllegalStateException("the data set has been iterated already");
        }
        iterated = true;
        return rows.stream().map(r -> new Row(meta, r)).iterator();
    }

    static Function<String, Object> lookup(RowMeta meta, Object[] row) {
        return name -> row[meta.indexOrFail(name)];
    }

    public DataSet filter(String expr) {
        Expr.Node n = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truth(n.eval(lookup(meta, r)))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet select(String fields) {
        return select(Expr.splitTopLevel(fields));
    }

    public DataSet select(String[] items) {
        List<Expr.Item> parsed = new ArrayList<>();
        for (String item : items) {
            parsed.add(Expr.parseItem(item));
        }
        List<Function<String, Object>> lookups = new ArrayList<>();
        for (Object[] r : rows) {
            lookups.add(lookup(meta, r));
        }
        return project(parsed, lookups);
    }

    /**
     * Evaluates the items over each row's lookup.
     */
    static DataSet project(List<Expr.Item> items, List<Function<String, Object>> lookups) {
        List<Object[]> out = new ArrayList<>();
        for (Function<String, Object> row : lookups) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = items.get(i).node.eval(row);
            }
            out.add(values);
        }
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item.name));
        return of(names, out);
    }

    /**
     * A set of the given rows.
     */
    static DataSet of(List<String> names, List<Object[]> out) {
        return new DataSet(new RowMeta(names.toArray(new String[0]), new DataType[names.size()]), out);
    }

    public DataSet addField(String expr, String name) {
        return addFields(new String[]{expr}, new String[]{name});
    }

    /**
     * Appends one column per expression; the given name wins over an alias in the expression.
     */
    public DataSet addFields(String[] exprs, String[] names) {
        List<Expr.Item> items = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            items.add(Expr.parseItem(name));
        }
        for (int i = 0; i < exprs.length; i++) {
            items.add(new Expr.Item(Expr.parseItem(exprs[i]).node, names[i]));
        }
        List<Function<String, Object>> lookups = new ArrayList<>();
        for (Object[] r : rows) {
            lookups.add(lookup(meta, r));
        }
        return project(items, lookups);
    }

    public DataSet updateField(String name, String expr) {
        return updateFields(new String[]{name}, new String[]{expr});
    }

    /**
     * Replaces the named columns, every expression reading the row as it was before.
     */
    public DataSet updateFields(String[] names, String[] exprs) {
        String[] items = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            int index = meta.indexOrFail(names[i]);
            items[index] = "(" + exprs[i] + ") as " + items[index];
        }
        return select(items);
    }

    public DataSet removeFields(String[] names) {
        List<String> keep = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        for (String name : names) {
            keep.remove(meta.getFieldNames()[meta.indexOrFail(name)]);
        }
        return select(keep.toArray(new String[0]));
    }

    /**
     * Sorts by the fields in turn, each ascending; nulls come first.
     */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String f : fields) {
            int index = meta.indexOrFail(f);
            order = order.thenComparing((a, b) -> {
                if (a[index] == null && b[index] == null) {
                    return 0;
                }
                if (a[index] == null || b[index] == null) {
                    return a[index] == null ? -1 : 1;
                }
                return Expr.compare(a[index], b[index]);
            });
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(order);
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        LinkedHashSet<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : rows) {
            seen.add(GroupbyDataSet.key(r, null));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object> key : seen) {
            out.add(key.toArray());
        }
        return new DataSet(meta, out);
    }

    /**
     * Appends the other set's rows column by column; both must have as many columns.
     */
    public DataSet union(DataSet other) {
        if (other.meta.getFields().length != meta.getFields().length) {
            throw new IllegalArgumentException("union of " + String.join(",", meta.getFieldNames())
                    + " with " + String.join(",", other.meta.getFieldNames()));
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new DataSet(meta, out);
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }
}
