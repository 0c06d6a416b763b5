/*
 * Stand-in for the platform data engine's group-by builder (the engine itself cannot be had).
 * One row per distinct key, in the order keys first appear; sum and avg skip nulls and give
 * null for a group with no value.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub offers only sum and avg; the engine's group-by builder also has count, max and min.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groups;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groups) {
        this.source = source;
        this.groups = groups;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    public GroupbyDataSet avg(String field) {
        aggregates.add(new String[]{"avg", field});
        return this;
    }

    /**
     * A row's values at the given columns (all when null), numbers made comparable by value.
     */
    static List<Object> key(Object[] row, int[] columns) {
        List<Object> key = new ArrayList<>();
        for (int i = 0; i < (columns == null ? row.length : columns.length); i++) {
            Object v = row[columns == null ? i : columns[i]];
            key.add(v instanceof Number && columns != null ? Expr.toBig(v).stripTrailingZeros() : v);
        }
        return key;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyColumns = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            keyColumns[i] = meta.indexOrFail(groups[i]);
        }
        Map<List<Object>, List<Object[]>> grouped = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            grouped.computeIfAbsent(key(r, keyColumns), k -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> members : grouped.values()) {
            Object[] values = new Object[groups.length + aggregates.size()];
            for (int i = 0; i < groups.length; i++) {
                values[i] = members.get(0)[keyColumns[i]];
            }
            for (int a = 0; a < aggregates.size(); a++) {
                int column = meta.indexOrFail(aggregates.get(a)[1]);
                Object total = null;
                int count = 0;
                for (Object[] r : members) {
                    if (r[column] != null) {
                        total = total == null ? r[column] : Expr.arith('+', total, r[column]);
                        count++;
                    }
                }
                if ("avg".equals(aggregates.get(a)[0]) && total != null) {
                    total = Expr.toBig(total).divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
                }
                values[groups.length + a] = total;
            }
            out.add(values);
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < groups.length + aggregates.size(); i++) {
            names.add(i < groups.length ? meta.getFieldNames()[keyColumns[i]] : aggregates.get(i - groups.length)[1]);
        }
        return DataSet.of(names, out);
    }
}
