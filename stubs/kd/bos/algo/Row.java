/*
 * Stand-in for the platform data engine's row (the engine itself cannot be had).
 */
package kd.bos.algo;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.indexOrFail(name)];
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).longValue();
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Expr.text(v);
    }
}
