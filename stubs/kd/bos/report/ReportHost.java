/*
 * Stand-in for the report host (the host cannot be had). It does the host's part and no more:
 * creates the H2 database from the schema and an SQL data file, fills a ReportQueryParam from
 * key=value filters as the report form does, calls the real plug-in through its base class's
 * entry and prints the rows it returns.
 *
 *   ReportHost balance|detail|revdetail DATA.sql key=value...
 *
 * Values: yyyy-MM-dd is a date, true/false a boolean, filter_currency, filter_finorginfo and
 * filter_investvarieties are ids of chosen references (comma-separated for several),
 * filter_queryorg is a comma-separated list of org ids, and finsubscribeno=COMPARETYPE:TEXT is a
 * table-head filter; anything else is text.
 */
package kd.bos.report;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.report.data.BalanceReportDataListPlugin;
import kd.tmc.cim.report.data.DetailReportDataListPlugin;
import kd.tmc.cim.report.data.RevDetailReportDataListPlugin;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.h2.tools.RunScript;

public class ReportHost {

    public static void main(String[] args) throws Exception {
        DataSet rows = run(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
        String[] names = rows.getRowMeta().getFieldNames();
        System.out.println(String.join(" | ", names));
        for (Row row : rows) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                cells.add(format(row.get(i)));
            }
            System.out.println(String.join(" | ", cells));
        }
    }

    /**
     * The rows the report gives on a new database holding the schema and the data file.
     */
    public static DataSet run(String report, String dataFile, String... filters) throws SQLException, ParseException, IOException {
        try (Connection conn = QueryServiceHelper.getConnection(); Statement st = conn.createStatement();
             Reader schema = new InputStreamReader(ReportHost.class.getResourceAsStream("/cim_schema.sql"), StandardCharsets.UTF_8);
             Reader data = Files.newBufferedReader(Path.of(dataFile))) {
            st.execute("DROP ALL OBJECTS");
            RunScript.execute(conn, schema);
            RunScript.execute(conn, data);
        }
        ReportQueryParam param = new ReportQueryParam();
        for (String filter : filters) {
            String key = filter.substring(0, filter.indexOf('='));
            String text = filter.substring(filter.indexOf('=') + 1);
            if ("finsubscribeno".equals(key)) {
                String compareType = text.substring(0, text.indexOf(':'));
                param.getFilter().getTableHeadFilterItems().add(new FilterItemInfo(key, text.substring(text.indexOf(':') + 1), compareType));
                continue;
            }
            Object value = value(key, text);
            param.getFilter().getFilterItems().add(new FilterItemInfo(key, value, "="));
            param.getCustomParam().put(key, value);
        }
        AbstractTmcTreeReportDataPlugin plugin;
        switch (report) {
            case "balance":
                plugin = new BalanceReportDataListPlugin();
                break;
            case "detail":
                plugin = new DetailReportDataListPlugin();
                break;
            case "revdetail":
                plugin = new RevDetailReportDataListPlugin();
                break;
            default:
                throw new IllegalArgumentException("no report " + report);
        }
        return plugin.query(param);
    }

    private static Object value(String key, String text) throws ParseException {
        if (List.of("filter_currency", "filter_finorginfo", "filter_investvarieties").contains(key)) {
            List<DynamicObject> chosen = new ArrayList<>();
            for (String id : text.split(",")) {
                chosen.add(new DynamicObject(Long.valueOf(id)));
            }
            return chosen.size() == 1 ? chosen.get(0) : chosen;
        }
        if ("filter_queryorg".equals(key)) {
            List<Long> ids = new ArrayList<>();
            for (String id : text.split(",")) {
                ids.add(Long.valueOf(id));
            }
            return ids;
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    private static String format(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }
}
