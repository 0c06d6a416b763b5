/*
 * Builds the rows of a tree report on financial subscriptions. It queries subscription bills
 * filtered by the report parameters, a cut-off date, a value-date window, the redeem way and the
 * trade channel. It left-joins the audited redemptions, summed per subscription, and then the
 * audited revenue bills, also summed per subscription. From these it derives remaining copies,
 * remaining amount, realised amount and an average redemption price. queryDataSet stores the
 * chosen statistical dimension in the query's custom parameters. sumNameField, groupFields and
 * orderByFields read that dimension back, so they rely on queryDataSet having run first.
 */
package kd.tmc.cim.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class DetailReportDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Subscription columns. finorginfomain uses the institution's bank category name and falls
     * back to the institution's own name when that is null. finid is the key that both later joins
     * match on.
     */
    private static final String FINSUBSCRIBE_PROPS = "id as finid,case when finorginfo.bank_cate.name is null then finorginfo.name else finorginfo.bank_cate.name end " +
            "as finorginfomain,finorginfo.name as finorgname," +
            "finorginfo.id as finorginfo,org.id as org,org.name as orgname,finaccount," +
            "investvarieties.id as investvarieties,investvarieties.name as investvarietyname," +
            "currency.id as currencyid,currency.id as currency,currency.name as currencyname, productno," +
            "productname,billno as finsubscribeno,amount,buycopies," +
            "iopv,purchasedate,expiredate,basis,revenuetype,term," +
            "'0' as isbreakeven,creator,redeemway,finservicestatus,cleardate";

    /**
     * Revenue bill amounts, later summed per finbillid so that each subscription gets at most one
     * revenue row.
     */
    private static final String REVENUE_RPOPS = "finbillno.id as finbillid,revenueamount as planamount,amount as realamount";

    /**
     * realrevenue is kept only for copies_redeem redemptions; every other redeem way contributes
     * 0, so its revenue must come from the revenue bills instead.
     */
    private static final String REDEEM_RPOPS = "finbillno.id as finbillid,amount as totalamount,redeemdate,copies as totalcopies," +
            "iopv as reviopv,case when redeemway='copies_redeem' then realrevenue else 0 end as realrevenue ";
    /**
     * Each order array starts with the grouping field of its dimension, followed by sumlevel and
     * then the finer name fields.
     */
    private static final String[] ORDERBY_DIM_FINORG = new String[]{"finorginfomain", "sumlevel", "finorgname", "orgname"};
    private static final String[] ORDERBY_DIM_ORG = new String[]{"orgname", "sumlevel", "finorginfomain", "finorgname"};
    private static final String[] ORDERBY_DIM_INVESTVARIETIE = new String[]{"investvarietyname", "sumlevel", "finorginfomain", "finorgname", "orgname"};
    private static final String[] ORDERBY_DIM_FINACCT = new String[]{"finaccount", "sumlevel", "finorginfomain", "finorgname", "orgname"};
    private static final String[] ORDERBY_DIM_CURRENCY = new String[]{"currencyname", "sumlevel", "finorginfomain", "finorgname", "orgname"};

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        // Saved here so that the dimension-based hooks further down can read it when building
        // groups, totals and order.
        getQueryParam().getCustomParam().put("filter_statdim", paramMap.get("filter_statdim"));

        // 1、认购记录
        QFilter finSubFilter = buildFinSubQueryFilter(paramMap, getQueryOrgIds(param));
        DataSet finSubscribeDS = QueryServiceHelper.queryDataSet("finsubscribe", "cim_finsubscribe",
                FINSUBSCRIBE_PROPS, finSubFilter.toArray(), "");
        // An empty subscription set is returned as it is, which also keeps the later "in" filters
        // from running with an empty id list.
        if (finSubscribeDS.isEmpty()) {
            return finSubscribeDS;
        }
        finSubscribeDS = ReportHelper.dealByCopiesSceneIopv(finSubscribeDS, "finid", paramMap);
        // 认购记录ids
        List<Long> fsIds = getFinSubscribeIds(finSubscribeDS);

        // 2、赎回单
        QFilter redeemFilter = buildRedeemQueryFilter(fsIds, paramMap);
        // Only redemptions of the subscriptions found above are read, since the filter is keyed on
        // their ids.
        DataSet redeemDs = QueryServiceHelper.queryDataSet("queryredeem", "cim_redeem",
                REDEEM_RPOPS, redeemFilter.toArray(), "");
        // 认购记录和赎回记录聚合，并根据最新净值
        String[] finDsProps = finSubscribeDS.getRowMeta().getFieldNames();
        // The left join keeps subscriptions that have no redemption, with null redemption fields.
        // A subscription with several redemptions yields several rows until the groupBy below
        // collapses them.
        DataSet joinedDs = finSubscribeDS.leftJoin(redeemDs).on("finid", "finbillid")
                .select(finDsProps, redeemDs.getRowMeta().getFieldNames()).finish();
        // Finished subscriptions are dropped before the nulls are replaced, while redeemdate is
        // still the raw joined value.
        joinedDs = dealDataSetByIsInclude(joinedDs, paramMap);
        // Nulls from unmatched rows become 0, so the sums and the subtractions below never produce
        // null.
        joinedDs = joinedDs.updateField("totalamount", "case when totalamount is null then 0 else totalamount end")
                .updateField("totalcopies", "case when totalcopies is null then 0 else totalcopies end")
                .updateField("realrevenue", "case when realrevenue is null then 0 else realrevenue end");
        // Grouping on every subscription field gives one row per subscription. For example,
        // redemptions of 300 for 30 copies and 200 for 20 copies sum to totalamount 500 and
        // totalcopies 50.
        joinedDs = joinedDs.groupBy(finDsProps).sum("totalamount").sum("totalcopies").sum("realrevenue").avg("reviopv").finish();
        // The averaged reviopv is replaced by a weighted price of amount over copies: 500/50 = 10.
        // Zero redeemed copies gives 0 instead of dividing by zero.
        joinedDs = joinedDs.updateField("reviopv", "case when totalcopies=0 then 0 else totalamount/totalcopies end");

        // 3、收益单汇总数据（包括本金和收益）
        QFilter revenueFilter = buildRevenueQueryFilter(paramMap, fsIds);
        DataSet revenueDs = QueryServiceHelper.queryDataSet("Query_Revenue", "cim_revenue",
                REVENUE_RPOPS, new QFilter[]{revenueFilter}, null);
        // Summing per subscription keeps the next join from multiplying subscription rows.
        revenueDs = revenueDs.groupBy(new String[]{"finbillid"}).sum("realamount").sum("planamount").finish();

        // 前三个数据集进行合并-认购记录leftJoin赎回,再leftJoin 收益
        DataSet allJoinedDs = joinedDs.leftJoin(revenueDs).on("finid", "finbillid")
                .select(joinedDs.getRowMeta().getFieldNames(), new String[]{"realamount", "planamount"}).finish();
        // realamount is the copies-redemption revenue plus the revenue-bill amount. planamount is
        // forced to 0 for copies_redeem. For copies redemption, surplusamount is iopv times the
        // unredeemed copies: 1.2 × (100 − 50) = 60. Otherwise it is amount minus the redeemed
        // amount: 1000 − 500 = 500.
        allJoinedDs = allJoinedDs.updateField("realamount", "case when realrevenue is null then 0 else realrevenue end + case when realamount is null then 0 else realamount end")
                .updateField("planamount", "case when redeemway='copies_redeem' or planamount is null then 0 else planamount end")
                .addField("case when redeemway='copies_redeem' then (buycopies-totalcopies) else 0 end", "surpluscopies")
                .addField("case when redeemway='copies_redeem' then iopv*(buycopies-totalcopies) else  (amount- totalamount) end", "surplusamount")
                .addField("finid", "id");


        return allJoinedDs;
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // A null or empty set is passed back unchanged, with no columns added.
        if (dataSet == null || dataSet.isEmpty()) {
            return dataSet;
        } else {
            // rate is a copy of the exchrate column.
            dataSet = dataSet.addField("rate", "exchrate");
            String lvalue = ResManager.loadKDString("查看详情", "DepositSumRptDataListPlugin_1", "tmc-cim-report", new Object[0]);
            // Only rows with sumlevel 0 get the localized detail label; all other rows get an
            // empty string.
            dataSet = dataSet.addField("case when sumlevel = 0 then '" + lvalue + "' else '' end as detail", "opercol");
            return dataSet;
        }
    }

    private List<Long> getFinSubscribeIds(DataSet finSubscribeDS) {
        // Iterating a DataSet consumes it, so a copy is read here and finSubscribeDS stays usable
        // for the joins.
        DataSet fsDS = finSubscribeDS.copy();
        List<Long> ids = new ArrayList<>(10);
        for (Row row : fsDS) {
            ids.add(row.getLong("finid"));
        }
        return ids;
    }

    /**
     * "finorginfo" and any unknown dimension keep the institution ordering. A null statdim throws
     * NullPointerException in the String switch.
     */
    private String[] getOrderbyByDim(String statdim) {
        String[] ret = ORDERBY_DIM_FINORG;
        switch (statdim) {
            case "finorginfo":
                break;
            case "org":
                ret = ORDERBY_DIM_ORG;
                break;
            case "investvarieties":
                ret = ORDERBY_DIM_INVESTVARIETIE;
                break;
            case "finaccount":
                ret = ORDERBY_DIM_FINACCT;
                break;
            case "currency":
                ret = ORDERBY_DIM_CURRENCY;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Returns the field that carries the total-row label for the dimension; the default is
     * finorginfomain.
     */
    private String getTotalFieldByDim(String statdim) {
        String field = "finorginfomain";
        switch (statdim) {
            case "finorginfo":
                break;
            case "org":
                field = "orgname";
                break;
            case "investvarieties":
                field = "investvarietyname";
                break;
            case "finaccount":
                field = "finaccount";
                break;
            case "currency":
                field = "currencyname";
                break;
            default:
                break;
        }
        return field;
    }

    /**
     * Groups by the dimension's display field plus statcurrency, so totals are never mixed across
     * currencies. Unknown dimensions group by finorginfomain.
     */
    private List<String> getGroupFieldsByDim(String statdim) {
        List<String> groupFields = new ArrayList<>(4);
        switch (statdim) {
            case "finorginfo": {
                groupFields.add("finorginfomain");
                break;
            }
            case "org": {
                groupFields.add("orgname");
                break;
            }
            case "investvarieties": {
                groupFields.add("investvarietyname");
                break;
            }
            case "finaccount": {
                groupFields.add("finaccount");
                break;
            }
            case "currency": {
                groupFields.add("currencyname");
                break;
            }
            default: {
                groupFields.add("finorginfomain");
                break;
            }

        }
        groupFields.add("statcurrency");
        return groupFields;
    }

    private QFilter buildFinSubQueryFilter(Map<String, Object> paramMap, List<Long> queryOrgIds) {
        QFilter finSubFilter = ReportHelper.initMultiReportFilter(paramMap, queryOrgIds);
        Date endDate = ReportHelper.getCutOffDate(paramMap);
        // As a side effect, the cut-off date is stored back into paramMap under querydeadline.
        paramMap.put("querydeadline", endDate);
        // 起息日期
        finSubFilter.and(new QFilter("valuedate", "<=", endDate));


        ReportQueryParam queryParam = this.getQueryParam();
        if (EmptyUtil.isNoEmpty(queryParam)) {
            List<FilterItemInfo> tableHeadFilters = queryParam.getFilter().getTableHeadFilterItems();
            // A table-head filter on the finsubscribeno column is turned into a filter on the
            // billno field, because billno is what the query aliases as finsubscribeno.
            for (FilterItemInfo filterItemInfo : tableHeadFilters) {
                if ("finsubscribeno".equals(filterItemInfo.getPropName())) {
                    finSubFilter.and(filterItemInfoToQFilter("billno", filterItemInfo));
                }
            }

        }

        // 起息日期
        addIntStartFilter(paramMap, finSubFilter);

        // 交易渠道
        // 赎回方式
        buildCommonFilter(paramMap, finSubFilter);
        return finSubFilter;
    }

    private QFilter buildRedeemQueryFilter(List<Long> fsIds, Map<String, Object> paramMap) {
        // Only audited redemptions dated on or before the cut-off date count towards the redeemed
        // totals.
        QFilter redeem = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        redeem.and(new QFilter("finbillno.id", "in", fsIds));
        Date endDate = ReportHelper.getCutOffDate(paramMap);
        redeem.and(new QFilter("redeemdate", "<=", endDate));

        // 赎回方式
        buildCommonFilter(paramMap, redeem);
        return redeem;
    }

    private QFilter buildRevenueQueryFilter(Map<String, Object> paramMap, List<Long> finSubscribeIds) {

        // Audited revenue bills of the selected subscriptions whose datasource is revenue and
        // whose expiredate is on or before the cut-off date.
        QFilter revenue = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("finbillno.id", "in", finSubscribeIds);
        Date endDate = ReportHelper.getCutOffDate(paramMap);
        // 单据来源
        revenue.and(new QFilter("datasource", "=", "revenue"));
        // 计息日
        revenue.and(new QFilter("expiredate", "<=", endDate));

        return revenue;
    }

    private DataSet dealDataSetByIsInclude(DataSet afterJoinDs, Map<String, Object> paraMap) {
        // The key must be present: unboxing a missing value throws NullPointerException.
        boolean isInclude = (boolean) paraMap.get("filter_isinclude");
        if (!isInclude) {
            Date endDate = ReportHelper.getCutOffDate(paraMap);
            // Selects subscriptions marked subscribe_end whose redeem date and clear date both
            // fall on or before the cut-off. Dates are compared as yyyy-MM-dd strings, which sort
            // in date order.
            DataSet needRemoveDs = afterJoinDs.copy().filter("finservicestatus = 'subscribe_end' and "
                    + "to_char(redeemdate,'yyyy-MM-dd') <='" + DateUtils.formatString(endDate, "yyyy-MM-dd") + "' and "
                    + "to_char(cleardate,'yyyy-MM-dd') <='" + DateUtils.formatString(endDate, "yyyy-MM-dd") + "'");
            List<String> needRemoveFinsubIds = new ArrayList<>(16);
            needRemoveDs.forEach(r -> {
                // Ids are collected as strings so they can be joined into the "not in" expression.
                needRemoveFinsubIds.add(r.getLong("finid") + "");
            });
            // Skipped when nothing matches, so no empty "not in ()" expression is built.
            if (EmptyUtil.isNoEmpty(needRemoveFinsubIds)) {
                afterJoinDs = afterJoinDs.filter("finid not in ("
                        + String.join(",", needRemoveFinsubIds)
                        + ")");
            }
        }
        return afterJoinDs;
    }


    /**
     * The compare types are case-sensitive. "LIKE" matches anywhere in the value, "lIKE" matches a
     * prefix and "like" matches a suffix. An unlisted type returns null.
     */
    private QFilter filterItemInfoToQFilter(String property, FilterItemInfo filterItemInfo) {
        String cp = filterItemInfo.getCompareType();
        QFilter qFilter = null;

        switch (cp) {
            case "LIKE":
                qFilter = new QFilter(property, "like", "%" + filterItemInfo.getValue() + "%");
                break;
            case "NOT LIKE":
                qFilter = new QFilter(property, "not like", "%" + filterItemInfo.getValue() + "%");
                break;
            case "=":
                qFilter = new QFilter(property, "=", filterItemInfo.getValue());
                break;
            case "<>":
                qFilter = new QFilter(property, "!=", filterItemInfo.getValue());
                break;
            case "lIKE":
                qFilter = new QFilter(property, "like", filterItemInfo.getValue() + "%");
                break;
            case "like":
                qFilter = new QFilter(property, "like", "%" + filterItemInfo.getValue());
                break;
            case "ISNULL":
                qFilter = new QFilter(property, "is null", null);
                break;
            case "NOTISNULL":
                qFilter = new QFilter(property, "is not null", null);
                break;
            default:
                break;
        }
        return qFilter;
    }

    @Override
    public String sumNameField() {
        // Reads the dimension saved by queryDataSet; getTotalFieldByDim then maps it to the label
        // field.
        String statdim = (String) this.getQueryParam().getCustomParam().get("filter_statdim");
        return getTotalFieldByDim(statdim);
    }

    @Override
    protected List<String> orinalAmountField() {
        List<String> amountFields = new ArrayList<>(10);
        amountFields.add("amount");
        amountFields.add("surplusamount");

        amountFields.add("planamount");

        amountFields.add("realamount");

        amountFields.add("iopv");
        amountFields.add("totalamount");

        amountFields.add("reviopv");
        return amountFields;
    }

    @Override
    public List<String> sumAmountFields() {
        // Only the _report amount fields are totalled in the summary rows.
        ArrayList<String> sumFields = new ArrayList<>(10);
        sumFields.add("amount_report");
        sumFields.add("surplusamount_report");
        sumFields.add("planamount_report");
        sumFields.add("realamount_report");
        sumFields.add("totalamount_report");
        return sumFields;
    }

    @Override
    public List<String> groupFields() {
        String statdim = (String) this.getQueryParam().getCustomParam().get("filter_statdim");
        return getGroupFieldsByDim(statdim);
    }

    @Override
    public List<String> orderByFields() {
        String statdim = (String) this.getQueryParam().getCustomParam().get("filter_statdim");
        // The constant array is copied into a new list, so callers cannot alter the shared order
        // arrays.
        return Arrays.stream(getOrderbyByDim(statdim)).collect(Collectors.toList());
    }

    /**
     * Restricts value dates to a half-open window [start, end). An empty choice, or "custom" with
     * both dates empty, adds no filter.
     */
    private void addIntStartFilter(Map paramMap, QFilter filter) {
        String intStart = (String) paramMap.get("filter_intstart");
        if (EmptyUtil.isEmpty(intStart)) {
            return;
        } else {
            if ("custom".equals(intStart) && EmptyUtil.isEmpty(paramMap.get("selfdefine_enddate"))
                    && EmptyUtil.isEmpty(paramMap.get("selfdefine_startdate"))) {
                return;
            }

        }
        Date intStartDate;
        Date intEndDate;
        Date currentDate = DateUtils.getCurrentDate();
        // Any value not listed, including "custom", takes the self-defined dates. Moving the end
        // date one day later includes the whole end date in the window.
        switch (intStart) {
            case "thismonth":
                intStartDate = DateUtils.getFirstDayOfMonth(currentDate);
                intEndDate = DateUtils.getFirstDateOfNextMonth(currentDate);
                break;
            case "thisweek":
                intStartDate = DateUtils.getFirstDayOfWeek(currentDate);
                intEndDate = DateUtils.getNextWeekMonday(currentDate);
                break;
            case "thisday":
                intStartDate = currentDate;
                intEndDate = DateUtils.getNextDay(currentDate, 1);
                break;
            default:
                intStartDate = (Date) paramMap.get("selfdefine_startdate");
                intEndDate = DateUtils.getNextDay((Date) paramMap.get("selfdefine_enddate"), 1);
                break;
        }

        filter.and(new QFilter("valuedate", ">=", intStartDate));
        filter.and(new QFilter("valuedate", "<", intEndDate));
    }

    private void addRedeemWayFilter(QFilter filter, Map<String, Object> paramMap) {
        // The parameter holds comma-separated redeem ways, which are split into an "in" list.
        String redeemWay = (String) paramMap.get("filter_redeemway1");
        if (EmptyUtil.isNoEmpty(redeemWay)) {
            filter.and("redeemway", "in", redeemWay.split(","));
        }
    }

    private void addTradeChannelFilter(QFilter filter) {
        // Offline trades always pass. Online trades pass only when bebankstatus is TS or the bill
        // is a renewal.
        QFilter offTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.OFFLINE.getValue());
        QFilter onlineTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue());
        onlineTradeChannelFilter.and(new QFilter("bebankstatus", "=", BeBillStatusEnum.TS.getValue())
                .or(new QFilter("isrenewal", "=", Boolean.TRUE)));

        QFilter tradeChannelFilter = offTradeChannelFilter.or(onlineTradeChannelFilter);
        filter.and(tradeChannelFilter);
    }

    private void buildCommonFilter(Map<String, Object> paramMap, QFilter filter) {
        // Shared by the subscription and redemption queries, so both apply identical redeem-way
        // and channel rules.
        addRedeemWayFilter(filter, paramMap);
        addTradeChannelFilter(filter);
    }
}
