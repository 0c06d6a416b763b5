package kd.tmc.cim.report.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 投资报表公共方法
 */
public class ReportHelper {

    /**
     * Audited subscriptions of the queried orgs, limited by the institution, variety, currency and
     * purchase-date (fpurranges) filters that are given.
     */
    public static QFilter initReportFilter(Map<String, Object> params, List<Long> orgIds) {
        QFilter filter = initMultiReportFilter(params, orgIds);
        addBaseDataFilter(filter, "currency", params.get("filter_currency"));
        return filter;
    }

    /**
     * As initReportFilter, the institutions and varieties chosen as lists; filter_currency is the
     * report currency here and does not restrict the bills.
     */
    public static QFilter initMultiReportFilter(Map<String, Object> params, List<Long> orgIds) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        if (EmptyUtil.isNoEmpty(orgIds)) {
            filter.and("org", "in", orgIds);
        }
        addBaseDataFilter(filter, "finorginfo", params.get("filter_finorginfo"));
        addBaseDataFilter(filter, "investvarieties", params.get("filter_investvarieties"));
        buildDateSearchRanges(filter, "fpurranges", (String) params.get("fpurranges"), "purchasedate", params);
        return filter;
    }

    @SuppressWarnings("unchecked")
    private static void addBaseDataFilter(QFilter filter, String field, Object value) {
        if (value instanceof DynamicObject) {
            filter.and(field, "=", ((DynamicObject) value).getPkValue());
        } else if (EmptyUtil.isNoEmpty(value)) {
            List<Object> ids = new ArrayList<>();
            ((Collection<DynamicObject>) value).forEach(v -> ids.add(v.getPkValue()));
            filter.and(field, "in", ids);
        }
    }

    /**
     * 截止日期: the filter's cut-off date, today when none is given.
     */
    public static Date getCutOffDate(Map<String, Object> params) {
        Date cutOff = (Date) params.get("filter_cutoffdate");
        return cutOff == null ? DateUtils.getCurrentDate() : cutOff;
    }

    /**
     * The first and last day of a date range choice: thismonth, thisweek, thisday, or else the
     * custom dates key_startdate and key_enddate of params (either may be null); null when the
     * choice is empty.
     */
    public static Pair<Date, Date> getDateRange(String key, String value, Map<String, Object> params) {
        if (EmptyUtil.isEmpty(value)) {
            return null;
        }
        Date today = DateUtils.getCurrentDate();
        switch (value) {
            case "thismonth":
                return Pair.of(DateUtils.getFirstDayOfMonth(today), DateUtils.getLastDay(DateUtils.getFirstDateOfNextMonth(today), 1));
            case "thisweek":
                return Pair.of(DateUtils.getFirstDayOfWeek(today), DateUtils.getLastDay(DateUtils.getNextWeekMonday(today), 1));
            case "thisday":
                return Pair.of(today, today);
            default:
                return Pair.of((Date) params.get(key + "_startdate"), (Date) params.get(key + "_enddate"));
        }
    }

    /**
     * Limits field to the chosen range: field >= first day and field < the day after the last.
     */
    public static void buildDateSearchRanges(QFilter qfilter, String key, String value, String field, Map<String, Object> params) {
        Pair<Date, Date> range = getDateRange(key, value, params);
        if (range == null) {
            return;
        }
        if (range.getLeft() != null) {
            qfilter.and(field, ">=", range.getLeft());
        }
        if (range.getRight() != null) {
            qfilter.and(field, "<", DateUtils.getNextDay(range.getRight(), 1));
        }
    }

    /**
     * 份额赎回场景: a copies-redeemed subscription is valued at its latest net value dated on or
     * before querydeadline; other subscriptions, and those with no net value yet, keep their iopv.
     */
    public static DataSet dealByCopiesSceneIopv(DataSet ds, String idField, Map<String, Object> params) {
        List<Long> ids = new ArrayList<>();
        for (Row row : ds.copy()) {
            if ("copies_redeem".equals(row.getString("redeemway"))) {
                ids.add(row.getLong(idField));
            }
        }
        if (ids.isEmpty()) {
            return ds;
        }
        QFilter filter = new QFilter("finbillno.id", "in", ids).and("navdate", "<=", params.get("querydeadline"));
        DataSet navs = QueryServiceHelper.queryDataSet("dealByCopiesSceneIopv", "cim_netvalue",
                "finbillno.id as navbillid,iopv as naviopv", filter.toArray(), "navdate");
        // Ordered by date, so the last value read for a subscription is its latest.
        Map<Long, Object> latest = new HashMap<>();
        for (Row row : navs) {
            latest.put(row.getLong("navbillid"), row.get("naviopv"));
        }
        DataSetBuilder builder = Algo.create("dealByCopiesSceneIopv").createDataSetBuilder(
                new RowMeta(new String[]{"navbillid", "naviopv"}, new DataType[]{DataType.LongType, DataType.BigDecimalType}));
        latest.forEach((id, iopv) -> builder.append(new Object[]{id, iopv}));
        return ds.leftJoin(builder.build()).on(idField, "navbillid")
                .select(ds.getRowMeta().getFieldNames(), new String[]{"naviopv"}).finish()
                .updateField("iopv", "case when naviopv is null then iopv else naviopv end")
                .removeFields(new String[]{"naviopv"});
    }
}
