package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 树形报表基类: queries the plug-in's rows, converts their amounts to the report currency, gives
 * them the tree columns (rowid, pid, level, isgroupnode, sumlevel) and adds subtotal rows
 * (sumlevel 1) and a total row (sumlevel 2), each summing detail rows only.
 */
public abstract class AbstractTmcTreeReportDataPlugin {

    /**
     * An expression giving each row a unique id.
     */
    protected String uniqueRow = "uuid()";

    private ReportQueryParam queryParam;

    /**
     * The entry the report host calls: the rows of the report for the user's filter.
     */
    public DataSet query(ReportQueryParam param) {
        this.queryParam = param;
        DataSet ds = queryDataSet(param);
        if (ds == null || ds.isEmpty()) {
            return ds;
        }
        Map<String, Object> params = transQueryParam(param);
        if (isNeedDimCurrency()) {
            ds = addReportCurrency(ds, params);
        }
        ds = ds.addFields(new String[]{uniqueRow, "'0'", "1", "'0'", "0"},
                new String[]{"rowid", "pid", "level", "isgroupnode", "sumlevel"});
        ds = addSubRowDataSet(ds, params);
        ds = addSumRowDataSet(ds, params);
        return reDealResultDataSet(ds, param);
    }

    /**
     * statcurrency is the filter_currency id, rate converts the row's currency to it (1 for the
     * same currency) and each original amount gets a <field>_report column in that currency.
     */
    private DataSet addReportCurrency(DataSet ds, Map<String, Object> params) {
        Object statCurrency = ((DynamicObject) params.get("filter_currency")).getPkValue();
        String currencyField = getCurrencyField();
        DataSet rates = QueryServiceHelper.queryDataSet("exrate", "bd_exrate", "fromcurrency as ratecurrency,rate",
                new QFilter("tocurrency", "=", statCurrency).toArray(), null);
        ds = ds.leftJoin(rates).on(currencyField, "ratecurrency")
                .select(ds.getRowMeta().getFieldNames(), new String[]{"rate"}).finish()
                .addField(String.valueOf(statCurrency), "statcurrency")
                .updateField("rate", "case when " + currencyField + " = statcurrency then 1 else rate end");
        for (String field : orinalAmountField()) {
            ds = ds.addField(field + " * rate", field + "_report");
        }
        return ds;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /**
     * The filter's values and the custom parameters in one new map.
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> params = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            params.put(item.getPropName(), item.getValue());
        }
        params.putAll(param.getCustomParam());
        return params;
    }

    /**
     * The orgs the user queries (filter_queryorg); empty when none are chosen.
     */
    @SuppressWarnings("unchecked")
    protected List<Long> getQueryOrgIds(ReportQueryParam param) {
        Object orgIds = transQueryParam(param).get("filter_queryorg");
        return orgIds == null ? new ArrayList<>() : (List<Long>) orgIds;
    }

    public abstract DataSet queryDataSet(ReportQueryParam param);

    public abstract DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam);

    protected boolean isNeedDimCurrency() {
        return true;
    }

    protected String getCurrencyField() {
        return "currency";
    }

    protected abstract List<String> orinalAmountField();

    public abstract List<String> groupFields();

    public abstract List<String> sumAmountFields();

    /**
     * The column that names a subtotal row; none by default.
     */
    public String subNameField() {
        return null;
    }

    public abstract String sumNameField();

    /**
     * The group fields, then sumlevel, so a subtotal follows its group's rows.
     */
    public List<String> orderByFields() {
        List<String> fields = new ArrayList<>(groupFields());
        fields.add("sumlevel");
        return fields;
    }

    protected String subDisplayName() {
        return ResManager.loadKDString("小计", "AbstractTmcTreeReportDataPlugin_0", "tmc-fbp-report", new Object[0]);
    }

    protected DataSet addSubRowDataSet(DataSet ds, Map<String, Object> params) {
        if (Boolean.TRUE.equals(params.get("filter_isshowsubtotal"))) {
            ds = ds.union(addSubTotalDataSet(ds.copy(), groupFields(), sumAmountFields(), subNameField()));
        }
        return ds.orderBy(orderByFields().toArray(new String[0]));
    }

    protected DataSet addSumRowDataSet(DataSet ds, Map<String, Object> params) {
        if (Boolean.TRUE.equals(params.get("filter_isshowtotal"))) {
            ds = ds.union(addAllTotalDataSet(ds.copy(), sumAmountFields(), sumNameField()));
        }
        return ds;
    }

    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groups, List<String> sums, String nameField) {
        return addSubTotalDataSet(ds, groups, sums, nameField, subDisplayName());
    }

    /**
     * One row per group summing the detail rows, with the input's columns and sumlevel 1.
     */
    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groups, List<String> sums, String nameField, String displayName) {
        return totalRows(ds, groups, sums, nameField, displayName, 1);
    }

    /**
     * One row summing all detail rows, with the input's columns and sumlevel 2.
     */
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sums, String nameField) {
        String displayName = ResManager.loadKDString("合计", "AbstractTmcTreeReportDataPlugin_1", "tmc-fbp-report", new Object[0]);
        return totalRows(ds, Collections.emptyList(), sums, nameField, displayName, 2);
    }

    private DataSet totalRows(DataSet ds, List<String> groups, List<String> sums, String nameField, String displayName, int sumLevel) {
        String[] columns = ds.getRowMeta().getFieldNames();
        GroupbyDataSet summed = ds.filter("sumlevel = 0").groupBy(groups.toArray(new String[0]));
        for (String sum : sums) {
            summed = summed.sum(sum);
        }
        List<String> kept = new ArrayList<>(groups);
        kept.addAll(sums);
        List<String> items = new ArrayList<>();
        for (String column : columns) {
            if (column.equalsIgnoreCase(nameField) && !kept.contains(column)) {
                items.add("'" + displayName + "' as " + column);
            } else if (kept.contains(column)) {
                items.add(column);
            } else {
                items.add(treeValue(column, sumLevel) + " as " + column);
            }
        }
        return summed.finish().select(items.toArray(new String[0]));
    }

    private String treeValue(String column, int sumLevel) {
        switch (column) {
            case "rowid":
                return uniqueRow;
            case "pid":
            case "isgroupnode":
                return "'0'";
            case "level":
                return "1";
            case "sumlevel":
                return String.valueOf(sumLevel);
            default:
                return "null";
        }
    }
}
