/*
 * Stand-in for the platform data engine's join builder (the engine itself cannot be had).
 * Rows match when every on() pair compares equal; null keys never match.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private final List<Expr.Item> items = new ArrayList<>();
    private final List<Boolean> rightFirst = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /**
     * Each item is evaluated over the joined row; a name on both sides comes from the left.
     */
    public JoinDataSet select(String[] fields) {
        return select(fields, new String[0]);
    }

    /**
     * As select(fields), but the right items read the right side first.
     */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            items.add(Expr.parseItem(f));
            rightFirst.add(false);
        }
        for (String f : rightFields) {
            items.add(Expr.parseItem(f));
            rightFirst.add(true);
        }
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[]> pairs = new ArrayList<>();
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (Object[] r : right.rows()) {
                if (matches(lm, l, rm, r)) {
                    pairs.add(new Object[]{l, r});
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                pairs.add(new Object[]{l, new Object[rm.getFields().length]});
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] pair : pairs) {
            Object[] l = (Object[]) pair[0];
            Object[] r = (Object[]) pair[1];
            Function<String, Object> leftFirst = name -> lm.getFieldIndex(name) >= 0 ? l[lm.getFieldIndex(name)] : r[rm.indexOrFail(name)];
            Function<String, Object> rightFirst = name -> rm.getFieldIndex(name) >= 0 ? r[rm.getFieldIndex(name)] : l[lm.indexOrFail(name)];
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = items.get(i).node.eval(this.rightFirst.get(i) ? rightFirst : leftFirst);
            }
            out.add(values);
        }
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item.name));
        return DataSet.of(names, out);
    }

    private boolean matches(RowMeta lm, Object[] l, RowMeta rm, Object[] r) {
        for (String[] k : keys) {
            Integer c = Expr.compare(l[lm.indexOrFail(k[0])], r[rm.indexOrFail(k[1])]);
            if (c == null || c != 0) {
                return false;
            }
        }
        return true;
    }
}
