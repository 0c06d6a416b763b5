package kd.tmc.cim.report.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 资金子账户余额报表公共方法; the statistic dimension is the custom parameter filter_statdim:
 * finorginfo (the default), org, investvarieties, finaccount or currency.
 */
public class BalanceReportHelper {

    private static final String FINORGINFO_NAME = "case when finorginfo.bank_cate.name is null then finorginfo.name "
            + "else finorginfo.bank_cate.name end as finorginfomain,";

    private static String getStatDimName(ReportQueryParam param) {
        return String.valueOf(param.getCustomParam().get("filter_statdim"));
    }

    /**
     * The select prefix that names the dimension finorginfomain for the organisation-like
     * dimensions, and the bill query's order.
     */
    public static Pair<String, String> getSelectFieldAndOrder(ReportQueryParam param) {
        switch (getStatDimName(param)) {
            case "org":
                return Pair.of("org.name as finorginfomain,", "finorginfomain");
            case "investvarieties":
                return Pair.of("investvarieties.name as finorginfomain,", "finorginfomain");
            case "finaccount":
                return Pair.of("", "finaccount");
            case "currency":
                return Pair.of("", "currency");
            default:
                return Pair.of(FINORGINFO_NAME, "finorginfomain");
        }
    }

    /**
     * The summary's group columns: the dimension, its account and its currency.
     */
    public static String[] getStatDim(ReportQueryParam param) {
        switch (getStatDimName(param)) {
            case "finaccount":
                return new String[]{"finaccount", "finaccountid", "acccurrency", "acccurrencyname"};
            case "currency":
                return new String[]{"acccurrency", "acccurrencyname"};
            default:
                return new String[]{"finorginfomain", "finaccount", "finaccountid", "acccurrency", "acccurrencyname"};
        }
    }

    /**
     * The subtotal's group columns and the column that names a subtotal row.
     */
    public static Pair<String[], String> getAllTotalByStatDim(ReportQueryParam param) {
        switch (getStatDimName(param)) {
            case "finaccount":
                return Pair.of(new String[]{"finaccount"}, "acccurrencyname");
            case "currency":
                return Pair.of(new String[]{"acccurrency"}, "acccurrencyname");
            default:
                return Pair.of(new String[]{"finorginfomain"}, "finaccount");
        }
    }

    /**
     * One row per group: the sum of each sum field, the average of each avg field.
     */
    public static DataSet groupByAndSum(DataSet ds, String[] groups, String[] sums, String[] avgs) {
        GroupbyDataSet grouped = ds.groupBy(groups);
        List<String> avgList = Arrays.asList(avgs);
        for (String field : sums) {
            grouped = avgList.contains(field) ? grouped.avg(field) : grouped.sum(field);
        }
        return grouped.finish();
    }

    /**
     * Audited bills of the queried orgs, institutions and varieties bought by querydeadline.
     */
    public static QFilter initBalanceQfilter(Map<String, Object> params, List<Long> orgIds) {
        return ReportHelper.initMultiReportFilter(params, orgIds).and("purchasedate", "<=", params.get("querydeadline"));
    }

    /**
     * The first and last day of the fredranges or frevranges choice, or null.
     */
    public static Pair<Date, Date> getDateSearchRanges(String key, Map<String, Object> params) {
        return ReportHelper.getDateRange(key, (String) params.get(key), params);
    }

    /**
     * The sub-account's latest balance in the currency; when both ids are the currency (the
     * currency dimension), the latest balances of all sub-accounts in that currency added up.
     */
    public static BigDecimal getBankAccoutBalance(Object accountId, Object currencyId) {
        QFilter filter = new QFilter("currency", "=", currencyId);
        if (!currencyId.equals(accountId)) {
            filter.and("account", "=", accountId);
        }
        DataSet balances = QueryServiceHelper.queryDataSet("getBankAccoutBalance", "am_accountbalance",
                "account,balance", filter.toArray(), "balancedate");
        Map<Object, BigDecimal> latest = new HashMap<>();
        for (Row row : balances) {
            latest.put(row.get("account"), (BigDecimal) row.get("balance"));
        }
        return latest.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
