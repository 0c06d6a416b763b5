package kd.tmc.cim.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.report.ReportHost;

/**
 * Runs a report through the report host on the sample data, or another data file, and reads its rows.
 */
final class ReportRows {

    static final String SAMPLE = "stubs/kd/bos/report/sample.sql";

    private ReportRows() {
    }

    /**
     * The report's rows for its base filters followed by the test's own, later keys winning.
     */
    static List<Map<String, Object>> run(String report, String[] base, String... filters) throws Exception {
        return runOn(SAMPLE, report, base, filters);
    }

    /**
     * As run, on the given data file.
     */
    static List<Map<String, Object>> runOn(String dataFile, String report, String[] base, String... filters) throws Exception {
        String[] all = Arrays.copyOf(base, base.length + filters.length);
        System.arraycopy(filters, 0, all, base.length, filters.length);
        DataSet rows = ReportHost.run(report, dataFile, all);
        String[] names = rows.getRowMeta().getFieldNames();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < names.length; i++) {
                values.put(names[i], row.get(i));
            }
            result.add(values);
        }
        return result;
    }

    /**
     * The rows whose field holds the value (compared as text).
     */
    static List<Map<String, Object>> where(List<Map<String, Object>> rows, String field, Object value) {
        return rows.stream().filter(r -> Objects.equals(String.valueOf(r.get(field)), String.valueOf(value)))
                .collect(Collectors.toList());
    }

    /**
     * The only row whose field holds the value.
     */
    static Map<String, Object> one(List<Map<String, Object>> rows, String field, Object value) {
        List<Map<String, Object>> found = where(rows, field, value);
        if (found.size() != 1) {
            throw new AssertionError(found.size() + " rows with " + field + "=" + value + " in " + rows);
        }
        return found.get(0);
    }

    /**
     * The number in the field, as plain text without trailing zeros.
     */
    static String amount(Map<String, Object> row, String field) {
        Object value = row.get(field);
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    static List<Object> column(List<Map<String, Object>> rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }
}
