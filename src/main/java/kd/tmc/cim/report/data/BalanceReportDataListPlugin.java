/*
 * Builds a balance list report of subscription/purchase bills grouped by a chosen statistic
 * dimension, with optional per-bill detail rows. queryDataSet loads the bills matching the filter,
 * folds in audited redemption and revenue bills to work out redeemed, remaining, planned and real
 * amounts, groups by the dimension and attaches the account balance per account (or currency) and
 * currency. The hook methods give the base report its group, name and total columns.
 * reDealResultDataSet then receives rows carrying sumlevel, stamps currency and, when details are
 * on, joins the per-bill lines to their groups. It reads params, filter, redeemSet and revenueSet,
 * so it must run after queryDataSet on the same instance.
 */
package kd.tmc.cim.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.report.helper.BalanceReportHelper;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 资金子账户余额列表报表
 */
public class BalanceReportDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    // sum字段
    private static final String[] AMTSUM_FIELDS = {"accfinamount", //汇总条件-认购/申购
            "accsurplusamount",//汇总条件-剩余金额
            "accredamount",//汇总条件-赎回金额
            "accbuycopies",//汇总条件-购买份额
            "accsurpluscopies",//汇总条件-剩余份额
            "accredcopies",//汇总条件-累计赎回份额
            "accplanamount",//汇总条件-收益计划
            "accrealamount"//汇总条件-供款金额
    };

    // sum字段-都sum
    private static final String[] AMTOTAL_FIELDS = {"accfinamount", //汇总条件-认购/申购
            "accamount",//汇总条件-子账户余额
            "accsurplusamount",//汇总条件-剩余金额
            "accredamount",//汇总条件-赎回金额
            "accbuycopies",//汇总条件-购买份额
            "accsurpluscopies",//汇总条件-剩余份额
            "accredcopies",//汇总条件-累计赎回份额
            "accplanamount",//汇总条件-收益计划
            "accrealamount"//汇总条件-供款金额
    };

    // 基础查询字段
    private static final String[] BASE_FIELDS = {
            "acccurrencyname", //币种
            "accamount",//子账户余额
            "accfinamount", //认购/申购 
            "accsurplusamount",//剩余金额
            "accredamount",//赎回金额
            "accbuycopies",//购买份额
            "accsurpluscopies",//剩余份额
            "accredcopies",//累计赎回份额
            "accplanamount",//收益计划
            "accrealamount"//供款金额
    };

    /**
     * Detail query fields for reDealResultDataSet; finorginfomain falls back to the institution's
     * own name when it has no bank category, and futureamount is read as accplanamount.
     */
    private static final String DETAILSFIELDS = "id,"
            + "finaccount,finaccountf7.id as finaccountid,currency,currency.name currname,"
            + "finorginfo,case when finorginfo.bank_cate.name is null then finorginfo.name else finorginfo.bank_cate.name end as finorginfomain,"
            + "org,org.name orgname,investvarieties,investvarieties.name investname,productno,productname,billno as finsubscribeno,amount,amount as bizamount,surplusamount,buycopies,iopv,surpluscopies,purchasedate,"
            + "redeemway,futureamount as accplanamount";

    /**
     * Columns kept from the detail bills after joining their redemption totals; every name must
     * exist among the DETAILSFIELDS aliases.
     */
    private static final String DETAILSFIELDS_RATE = "id,"
            + "finaccount,finaccountid,currency,currname,"
            + "finorginfo,org,orgname,investvarieties,productno,productname,finsubscribeno,amount,bizamount,surplusamount,buycopies,iopv,surpluscopies,purchasedate,"
            + "finorginfomain,investname,redeemway,accplanamount";

    /**
     * Final column list of the detail join; totallevel and the dimension columns are appended to
     * it at runtime.
     */
    private static final String LAST_SELECTfIELD = "acccurrency,accamount,acccurrencyname,accfinamount,accsurplusamount,accredamount,"
            + "accbuycopies,accsurpluscopies,accredcopies,accplanamount,accrealamount,finorginfo,org,currency,investvarieties,"
            + "productno,productname,finsubscribeno,amount,bizamount,surplusamount,buycopies,iopv,surpluscopies,purchasedate,totalamount,"
            + "totalcopies,avgiopv,totalplanamount,realamount,redeemway,sumlevel";

    // 额外参数
    private Map<String, Object> params;

    // 汇总字段
    private Pair<String[], String> allTotalByStatDim;

    // 统计维度
    private String statDim;

    //币种单位换算
    private String unit;

    //外层排序
    private String orderStr;

    /**
     * Read from filter_isshowdetail; when false, reDealResultDataSet returns the summary only and
     * skips the detail query.
     */
    private boolean isShowDetail;

    //过滤条件
    private QFilter filter;

    // 赎回
    private DataSet redeemSet;

    // 供款
    private DataSet revenueSet;


    /**
     * Produces the grouped summary: one row per dimension group with summed subscription,
     * redemption and revenue figures plus the account balance in accamount. redeemSet and
     * revenueSet are kept in fields for reuse by reDealResultDataSet.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        // 初始化参数
        initParams(param);
        // Each row is one subscription/purchase bill whose amounts are already renamed to the acc*
        // report columns.
        DataSet finsubDateSet = getFinsubDateSet(param, filter);

        // 按份额场景处理IOPV
        finsubDateSet = ReportHelper.dealByCopiesSceneIopv(finsubDateSet, "id", this.params);

        // 还需要计算每笔认购/申购的: 累计基金收益,累计赎回份额,累计赎回金额,平均IOPV;
        redeemSet = getRedeemSetByfin(finsubDateSet.copy(), params);
        // 计划收益
        DataSet revenSet = getRevenSet(finsubDateSet.copy());
        // Planned revenue per bill from audited revenue bills, not limited by any date range,
        // renamed planamt so it can be joined without clashing with existing columns.
        DataSet planAmtSet = revenSet.copy().groupBy(new String[]{"finbillno"})
                .sum("totalplanamount")
                .finish()
                .select(new String[]{"finbillno", "totalplanamount as planamt"});

        // Adds the revenue-bill plan to the bill's own futureamount; for example 200 on the bill
        // plus revenue plans of 50 and 30 gives accplanamount 280, and a bill with no revenue bills
        // keeps its own. The select keeps every original column plus planamt.
        finsubDateSet = finsubDateSet.leftJoin(planAmtSet).on("id", "finbillno")
                .select(finsubDateSet.getRowMeta().getFieldNames(), new String[]{"planamt"})
                .finish()
                .updateField("accplanamount", "accplanamount+case when planamt is null then 0 else planamt end");

        // Built before getTotalPlanRev because its real revenue from copies redemptions feeds
        // accrealamount there.
        revenueSet = getRevenueSet(finsubDateSet.copy(), redeemSet.copy(), revenSet.copy(), params);
        // 1,收益计划,供款金额
        finsubDateSet = getTotalPlanRev(finsubDateSet.copy(), redeemSet.copy(), revenueSet.copy());

        // Group columns for the selected dimension come from the helper.
        String[] statDimGroup = BalanceReportHelper.getStatDim(param);//获取筛选条件goup
        // accamount is not summed here; it is filled from the balance join below, once per group
        // rather than as a sum of bills.
        DataSet groupDataSet = BalanceReportHelper.groupByAndSum(finsubDateSet, statDimGroup, AMTSUM_FIELDS, new String[0]);
        DataSet finaccountAmt = getFinaccountAmt(groupDataSet.copy(), statDim);

        // 基础数据：按账户关联账户余额
        DataSet baseDateSet = groupDataSet.copy();
        String selFields = String.join(",", BASE_FIELDS) + ",acccurrency";
        // For organisation-like dimensions the account columns and the finorginfomain sort column
        // are kept; for the account dimension finaccountid and finaccount; for currency nothing
        // extra, since acccurrency is already listed.
        if (!"currency".equals(statDim) && !"finaccount".equals(statDim)) {
            selFields = selFields + ",finaccount,finaccountid," + this.orderStr;
        }
        if ("finaccount".equals(statDim)) {
            selFields = selFields + ",finaccountid," + this.orderStr;
        }

        // Balances are keyed by account id, or by currency id when grouping by currency, and
        // always also by currency.
        String joinStr = "finaccountid";
        if ("currency".equals(statDim)) {
            joinStr = "acccurrency";
        }

        // The left join keeps groups that have no balance row; with the currency dimension both
        // conditions are on acccurrency.
        baseDateSet = baseDateSet.join(finaccountAmt, JoinType.LEFT).on(joinStr, joinStr).on("acccurrency", "acccurrency").select(selFields.split(",")).finish();
        return baseDateSet;
    }

    /**
     * Caches the query state in fields; it must run before any method that reads them.
     */
    private void initParams(ReportQueryParam param) {
        this.params = transQueryParam(param);
        // The cut-off date is set to today.
        this.params.put("querydeadline", DateUtils.getCurrentDate());//设置截至日期为当天
        // Left side is the grouping field array and right side the sub-total name field, both
        // consumed by the hook methods below.
        this.allTotalByStatDim = BalanceReportHelper.getAllTotalByStatDim(param);
        this.statDim = (String) param.getCustomParam().get("filter_statdim");
        this.unit = (String) param.getCustomParam().get("filter_currencyunit");
        // Outer sort column: finorginfomain by default, finaccount or acccurrency for those
        // dimensions; it is also appended to the summary select.
        String orderStr = "finorginfomain";
        if ("finaccount".equals(this.statDim)) {
            orderStr = "finaccount";
        } else if ("currency".equals(this.statDim)) {
            orderStr = "acccurrency";
        }
        this.orderStr = orderStr;
        // Unboxing means this custom parameter must be present; a null throws
        // NullPointerException.
        this.isShowDetail = (Boolean) param.getCustomParam().get("filter_isshowdetail");

        // Shared by the summary query and the detail query, so both read the same bills.
        this.filter = BalanceReportHelper.initBalanceQfilter(this.params, getQueryOrgIds(param));
    }

    /**
     * Post-processes the report rows: stamps the filter currency on rows whose sumlevel is not 0,
     * and when details are enabled joins per-bill lines to their group and sorts everything.
     */
    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {

        // Empty input is returned unchanged, before params is touched.
        if (dataSet == null || dataSet.isEmpty())
            return dataSet;

        // filter_currency must hold a DynamicObject whose primary key is a Long.
        Long accCurrency = (Long) ((DynamicObject) this.params.get("filter_currency")).getPkValue();
        // Rows with sumlevel other than 0 get the filter currency id; rows at level 0 keep their
        // own.
        dataSet = dataSet.updateField("acccurrency", "case when sumlevel!=0 then " + accCurrency + " else acccurrency end");

        if (!this.isShowDetail) {
            return dataSet;
        }
        // Re-queries the bills with the same filter, this time with bill-level fields, ordered by
        // purchase date.
        DataSet finsubDateSetDetails =
                QueryServiceHelper.queryDataSet("BalanceReportDataListPlugindetail", "cim_finsubscribe",
                        DETAILSFIELDS,
                        new QFilter[]{this.filter},
                        "purchasedate");// 依据条件查询认购/申购单
        if (finsubDateSetDetails.isEmpty())
            return dataSet;

        // Same IOPV handling as the summary, so detail surplus values use matching IOPV.
        finsubDateSetDetails = ReportHelper.dealByCopiesSceneIopv(finsubDateSetDetails, "id", this.params);
        // 还需要计算每笔认购/申购的: 累计基金收益,累计赎回份额,累计赎回金额,平均IOPV;
        dataSet = dataSet.addField("case when sumlevel!=2 then 0 else 1 end", "totallevel");
        // 赎回统计
        DataSet redeemAmtSet = getRedeemSet(finsubDateSetDetails, redeemSet, revenueSet, params);
        // Surplus is recomputed per bill: copies redemption gives iopv*(buycopies-totalcopies),
        // e.g. 1.2*(1000-400)=720; amount redemption gives amount-totalamount, e.g.
        // 10000-3000=7000. Planned revenue is zero for copies-redeemed bills.
        DataSet finsubAndRedeem = finsubDateSetDetails
                .join(redeemAmtSet, JoinType.LEFT)
                .on("id", "id")
                .select((DETAILSFIELDS_RATE + ",totalplanamount,totalamount,totalcopies,avgiopv,realamount").split(",")).finish()
                .updateField("totalamount", "case when totalamount = null then 0 else totalamount end")
                .updateField("totalcopies", "case when totalcopies = null then 0 else totalcopies end")
                .updateField("totalplanamount", "case when redeemway='copies_redeem' or totalplanamount is null then 0 else totalplanamount end ")
                .updateField("surplusamount", "case when redeemway ='copies_redeem' then iopv*(buycopies-totalcopies) else amount-totalamount end")
                .updateField("surpluscopies", "buycopies-totalcopies");

        // Only the detail rows are scaled by the unit. Their accplanamount is then dropped, so the
        // output's accplanamount comes only from the summary side of the join.
        DataSet detailSet = converAmtByUnitRate(finsubAndRedeem, this.unit);
        // 2,合并之后,覆盖计划收益与供款金额
        detailSet = detailSet.removeFields(new String[]{"accplanamount"});
        String groupField = LAST_SELECTfIELD;
        // filter_isshowtotal must be present; totallevel is output only when it is true.
        if ((Boolean) this.params.get("filter_isshowtotal")) {
            groupField = groupField + ",totallevel";
        }

        // Adds the columns that the organisation-like join conditions and the sort need.
        if (!"currency".equals(this.statDim) && !"finaccount".equals(this.statDim)) {
            groupField = groupField + ",finorginfomain,finaccount,finaccountid";
        }
        if ("finaccount".equals(this.statDim)) {
            groupField = groupField + ",finaccount,finaccountid";
        }

        // Currency rows match details by currency name, not by id.
        if ("currency".equals(this.statDim)) {
            dataSet = dataSet.join(detailSet, JoinType.LEFT).on("acccurrencyname", "currname").select(groupField.split(",")).finish();
        } else if ("finaccount".equals(this.statDim)) {
            dataSet = dataSet.join(detailSet, JoinType.LEFT).on("finaccountid", "finaccountid").on("acccurrency", "currency").select(groupField.split(",")).finish();
        } else {
            // The summary's finorginfomain column is matched against the detail's institution,
            // organisation or variety name depending on the dimension, plus account and currency.
            String joinName = "finorginfomain";
            if ("org".equals(this.statDim)) {
                joinName = "orgname";
            } else if ("investvarieties".equals(this.statDim)) {
                joinName = "investname";
            }
            dataSet = dataSet.join(detailSet, JoinType.LEFT)
                    .on("finorginfomain", joinName)
                    .on("finaccountid", "finaccountid")
                    .on("acccurrency", "currency")
                    .select(groupField.split(",")).finish();
        }

        // With totals shown, the order is totallevel, then the dimension column, then sumlevel.
        String[] orders = {this.orderStr, "sumlevel"};
        if ((Boolean) this.params.get("filter_isshowtotal")) {
            orders = new String[]{"totallevel", this.orderStr, "sumlevel"};
        }
        dataSet = dataSet.orderBy(orders);
        return dataSet;
    }


    /**
     * 是否需要按币种维度处理
     */
    @Override
    protected boolean isNeedDimCurrency() {
        // Currency is not handled as a separate dimension by the base report.
        return false;
    }

    /**
     * 原币字段
     */
    @Override
    protected List<String> orinalAmountField() {
        // Amount columns treated as original-currency amounts; the copies columns are excluded.
        return Arrays.asList(
                "accamount",
                "accfinamount",
                "accsurplusamount",
                "accredamount",
                "accplanamount",
                "accrealamount"
        );
    }

    /**
     * 获取子汇总名称
     */
    @Override
    public String subNameField() {
        // Right side of the pair from getAllTotalByStatDim.
        return allTotalByStatDim.getRight();
    }

    /**
     * 获取汇总名称
     */
    @Override
    public String sumNameField() {
        // The first group field names the total row, except for the currency dimension, which uses
        // the currency name.
        String totalField = this.allTotalByStatDim.getLeft()[0];
        if ("currency".equals(this.statDim)) {
            totalField = "acccurrencyname";
        }
        return totalField;
    }

    /**
     * 获取参与分组的字段
     */
    @Override
    public List<String> groupFields() {
        // Returns a new mutable list, so callers can add to it without touching the cached array.
        return new ArrayList<>(Arrays.asList(this.allTotalByStatDim.getLeft()));
    }

    /**
     * 参与合计计算的字段
     */
    @Override
    public List<String> sumAmountFields() {
        // Unlike AMTSUM_FIELDS this includes accamount, so totals also add up balances.
        return Arrays.asList(AMTOTAL_FIELDS);
    }


    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------


    /**
     * 获取数据集中所有认购/申购单的id
     *
     * @param finSubscribeDS 认购/申购数据集
     * @return 认购/申购单id列表
     */
    private static List<Long> getFinSubscribeIds(DataSet finSubscribeDS) {

        // Iterates a copy, so the argument can still be used by the caller.
        DataSet fsDS = finSubscribeDS.copy();

        List<Long> ids = new ArrayList<>(16);

        for (Row row : fsDS) {
            ids.add(row.getLong("id"));
        }

        // Duplicate ids are kept; an empty dataset gives an empty list.
        return ids;
    }

    /**
     * 按认购/申购汇总赎回金额、赎回份额及计划收益、供款金额,并更新剩余金额与剩余份额
     *
     * @param finsubDateSetDetails 认购/申购数据集
     * @param redeemSet            赎回数据集
     * @param revSet               收益数据集
     * @return 更新后的认购/申购数据集
     */
    private static DataSet getTotalPlanRev(DataSet finsubDateSetDetails, DataSet redeemSet, DataSet revSet) {

        // Each bill is paired with each of its redemptions; a bill without redemptions gives one
        // row with null redemption columns.
        DataSet finsubAndRedeem = finsubDateSetDetails
                .join(redeemSet, JoinType.LEFT)
                .on("id", "finbillno")
                .select("id as finbillno,redeemway,realrevenue,iopv,totalamount,totalcopies,avgiopv".split(",")).finish();
        // Amount-redeemed and copies-redeemed bills are summed separately per bill id (selected as
        // finbillno), with totalamount carried as revamount, then unioned, giving one row per bill.
        DataSet finsubAndRedeemAndRevAmt = finsubAndRedeem.copy().filter("redeemway='amount_redeem'")
                .addField("totalamount", "revamount")
                .addField("totalcopies", "totalcopies")
                .groupBy(new String[]{"finbillno"})
                .sum("revamount").sum("totalcopies")
                .finish()
                .select(new String[]{"finbillno", "revamount", "totalcopies"});

        DataSet finsubAndRedeemAndRevCop = finsubAndRedeem.copy().filter("redeemway='copies_redeem'")
                .addField("totalamount", "revamount")
                .addField("totalcopies", "totalcopies")
                .groupBy(new String[]{"finbillno"})
                .sum("revamount").sum("totalcopies")
                .finish()
                .select(new String[]{"finbillno", "revamount", "totalcopies"});
        // The union requires both sides to share the column list finbillno, revamount,
        // totalcopies.
        DataSet redeemRec = finsubAndRedeemAndRevAmt.union(finsubAndRedeemAndRevCop);
        // Sums real and planned revenue per bill; revSet already holds real revenue from copies
        // redemptions built in getRevenueSet.
        DataSet revenueGroups = BalanceReportHelper.groupByAndSum(revSet, new String[]{"finbillno"}, new String[]{"realamount", "totalplanamount"}, new String[0]);
        // Revenue is attached to every bill, redeemed or not.
        DataSet finsubAndRedeemAndRev = redeemRec.leftJoin(revenueGroups).on("finbillno", "finbillno").select(new String[]{"finbillno", "realamount", "revamount", "totalcopies", "totalplanamount"}).finish();
        String[] fieldNames = finsubDateSetDetails.getRowMeta().getFieldNames();
        // Writes the per-bill totals into the acc* columns before grouping; e.g. a copies bill
        // with iopv 1.5, 800 copies bought and 300 redeemed gets accsurplusamount 1.5*500=750,
        // accsurpluscopies 500 and accplanamount 0.
        DataSet details = finsubDateSetDetails.leftJoin(finsubAndRedeemAndRev).on("id", "finbillno").select(fieldNames, new String[]{"realamount", "revamount", "totalcopies", "totalplanamount"})
                .finish()
                .updateField("realamount", "case when realamount = null then 0 else realamount end")
                .updateField("revamount", "case when revamount = null then 0 else revamount end")
                .updateField("accredamount", "revamount")
                .updateField("totalcopies", "case when totalcopies = null then 0 else totalcopies end")
                .updateField("accsurplusamount", "case when redeemway='copies_redeem' then iopv*(accbuycopies-totalcopies) else accfinamount-revamount end")
                .updateField("accredcopies", "totalcopies")
                .updateField("accsurpluscopies", "accbuycopies-totalcopies")
                .updateField("accplanamount", "case when redeemway='copies_redeem' then 0 else accplanamount end")
                .updateField("accrealamount", "realamount");

        return details;

    }

    /**
     * 查询认购/申购对应的已审核赎回单
     *
     * @param finsubDateSetDetails 认购/申购数据集
     * @param params               查询参数
     * @return 赎回数据集
     */
    private static DataSet getRedeemSetByfin(DataSet finsubDateSetDetails, Map<String, Object> params) {

        List<Long> finSubscribeIds = getFinSubscribeIds(finsubDateSetDetails.copy());

        // Only audited redemptions of the given bills count.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and(new QFilter("finbillno.id", "in", finSubscribeIds));
        // Only the upper bound applies here: expiredate before the day after the range end, so the
        // end day is included. The lower bound is applied later, in getRedeemSet.
        Pair<Date, Date> dateSearchRanges = BalanceReportHelper.getDateSearchRanges("fredranges", params);
        if (dateSearchRanges != null && dateSearchRanges.getRight() != null)
            filter.and(new QFilter("expiredate", "<", DateUtils.getNextDay(dateSearchRanges.getRight(), 1)));
        // Redemption amount, copies and iopv are renamed totalamount, totalcopies and avgiopv so
        // they line up with the detail columns.
        return QueryServiceHelper.queryDataSet("BalanceReportDataListPlugindetailGetRedeemSet", "cim_redeem", "finbillno,expiredate,redeemway,amount as totalamount,copies as totalcopies,iopv as avgiopv,realrevenue", new QFilter[]{filter}, null);
    }

    /**
     * 按认购/申购汇总赎回金额、赎回份额、平均IOPV及计划收益、供款金额
     *
     * @param finsubDateSetDetails 认购/申购数据集
     * @param redeemSet            赎回数据集
     * @param revSet               收益数据集
     * @param params               查询参数
     * @return 汇总数据集
     */
    private static DataSet getRedeemSet(DataSet finsubDateSetDetails, DataSet redeemSet, DataSet revSet, Map<String, Object> params) {

        // Lower bounds: expiredate as yyyyMMdd text must be greater than the day before the start,
        // so rows from the start day onward remain. Redemptions use fredranges, revenue uses
        // frevranges.
        Pair<Date, Date> dateSearchRed = BalanceReportHelper.getDateSearchRanges("fredranges", params);
        if (dateSearchRed != null && dateSearchRed.getLeft() != null)
            redeemSet = redeemSet.filter("to_char(expiredate, 'yyyyMMdd')>" + DateUtils.formatString(DateUtils.getLastDay(dateSearchRed.getLeft(), 1), "yyyyMMdd"));

        Pair<Date, Date> dateSearchRev = BalanceReportHelper.getDateSearchRanges("frevranges", params);
        if (dateSearchRev != null && dateSearchRev.getLeft() != null)
            revSet = revSet.filter("to_char(expiredate, 'yyyyMMdd')>" + DateUtils.formatString(DateUtils.getLastDay(dateSearchRev.getLeft(), 1), "yyyyMMdd"));

        // The copy keeps finsubDateSetDetails usable for the caller's later join.
        DataSet finsubAndRedeem = finsubDateSetDetails
                .copy()
                .join(redeemSet, JoinType.LEFT)
                .on("id", "finbillno")
                .select("id,finbillno,redeemway,iopv,totalamount,totalcopies,avgiopv".split(",")).finish();


        DataSet revenueGroups = BalanceReportHelper.groupByAndSum(revSet, new String[]{"finbillno"}, new String[]{"realamount", "totalplanamount"}, new String[0]);

        // One row per bill id with summed redeemed amount and copies.
        DataSet redeemGroups = BalanceReportHelper.groupByAndSum(finsubAndRedeem, new String[]{"id"}, new String[]{"iopv", "totalamount", "totalcopies", "avgiopv"}, new String[]{"avgiopv"});

        // Average IOPV is recomputed from the sums, e.g. 3000 redeemed for 2500 copies gives 1.2;
        // zero copies gives 0 instead of a division.
        redeemGroups = redeemGroups.updateField("avgiopv", "case when totalcopies=0 then 0 else totalamount/totalcopies end");

        // The left join keeps bills without revenue.
        DataSet finsubAndRedeemAndRev = redeemGroups.join(revenueGroups, JoinType.LEFT).on("id", "finbillno").select("id,iopv,totalamount,totalcopies,avgiopv,totalplanamount,realamount".split(",")).finish();

        return finsubAndRedeemAndRev;

    }

    // 计划收益明细 按赎回单+认购/申购FinSubscribeId
    private static DataSet getRevenueSet(DataSet finsubDateSetDetails, DataSet redeemSet, DataSet revenSet, Map<String, Object> params) {

        // Only copies redemptions contribute real revenue here.
        redeemSet = redeemSet.filter("redeemway='copies_redeem'");
        Pair<Date, Date> dateSearchRanges = BalanceReportHelper.getDateSearchRanges("frevranges", params);

        // Both sets are cut at the revenue range end day inclusive, by comparing yyyyMMdd text
        // with the day after the end.
        if (dateSearchRanges != null && dateSearchRanges.getRight() != null) {
            redeemSet = redeemSet.filter("to_char(expiredate, 'yyyyMMdd')<" + DateUtils.formatString(DateUtils.getNextDay(dateSearchRanges.getRight(), 1), "yyyyMMdd"));
            revenSet = revenSet.filter("to_char(expiredate, 'yyyyMMdd')<" + DateUtils.formatString(DateUtils.getNextDay(dateSearchRanges.getRight(), 1), "yyyyMMdd"));
        }
        // 份额赎回的认购/申购,以赎回单的实际收益作为供款金额
        DataSet reveCop = finsubDateSetDetails.filter("redeemway='copies_redeem'")
                .leftJoin(redeemSet).on("id", "finbillno")
                .select(new String[]{ "finbillno", "expiredate", "totalcopies", "avgiopv",
                        "iopv", "realrevenue"})
                .finish()
                .addField("realrevenue", "realamount")
                .addField("0", "totalplanamount").select("finbillno,expiredate,realamount,totalplanamount");

        // The union needs matching columns: revenue bills give finbillno, expiredate, realamount,
        // totalplanamount, and the copies redemptions are reshaped to the same four, with
        // realrevenue as realamount and planned revenue 0.
        return revenSet.union(reveCop);
    }

    /**
     * Loads audited revenue bills of the given subscriptions with no date limit; amount becomes
     * realamount and revenueamount becomes totalplanamount.
     */
    private static DataSet getRevenSet(DataSet finsubDateSetDetails) {
        List<Long> finSubscribeIds = getFinSubscribeIds(finsubDateSetDetails.copy());
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and(new QFilter("finbillno.id", "in", finSubscribeIds));
        return QueryServiceHelper.queryDataSet("BalanceReportDataListPlugindetailGetRedeemSet", "cim_revenue", "finbillno,expiredate,amount as realamount,revenueamount as totalplanamount", new QFilter[]{filter}, null);
    }

    // 金额转换
    private DataSet converAmtByUnitRate(DataSet detail, String currencyUnit) {
        // Divides each amount column by the unit text placed into the expression, so the unit must
        // be a numeric literal; e.g. unit 10000 turns 50000 into 5. bizamount and the copies
        // columns are not scaled.
        return detail
                .updateField("amount", String.format("amount/%s", currencyUnit))
                .updateField("surplusamount", String.format("surplusamount/%s", currencyUnit))
                .updateField("totalamount", String.format("totalamount/%s", currencyUnit))
                .updateField("totalplanamount", String.format("totalplanamount/%s", currencyUnit))
                .updateField("iopv", String.format("iopv/%s", currencyUnit))
                .updateField("avgiopv", String.format("avgiopv/%s", currencyUnit))
                .updateField("realamount", String.format("realamount/%s", currencyUnit));
    }

    /**
     * The helper's select prefix is concatenated directly before id, so it must be empty or end
     * with a comma; its order string sorts the rows.
     */
    private static DataSet getFinsubDateSet(ReportQueryParam param, QFilter filter) {
        //这里需要一个关于认购/申购的数据集 查询
        Pair<String, String> selectFieldAndOrder = BalanceReportHelper.getSelectFieldAndOrder(param);
        // Bill columns are aliased to the acc* names the summary groups on; futureamount becomes
        // accplanamount and totalamount becomes accrealamount.
        return QueryServiceHelper.queryDataSet("BalanceReportDataListPlugin", "cim_finsubscribe", selectFieldAndOrder.getLeft() + "id,finaccount,redeemway,iopv,finaccountf7 as finaccountid,currency as acccurrency,currency.name as acccurrencyname,amount as accfinamount,surplusamount as accsurplusamount, redeemamount as accredamount, buycopies as accbuycopies,surpluscopies as accsurpluscopies,redeemcopies as accredcopies,futureamount as accplanamount,totalamount as accrealamount", new QFilter[]{filter}, selectFieldAndOrder.getRight());
    }

    // 按账户(或币种)与币种获取账户余额
    protected DataSet getFinaccountAmt(DataSet sourceDataSet, String statDim) {
        // Builds an in-memory dataset with the key column, acccurrency and accamount, one row per
        // distinct key and currency pair.
        List<Field> fields = new ArrayList<>();

        String field = "currency".equals(statDim) ? "acccurrency" : "finaccountid";
        fields.add(new Field(field, DataType.LongType));
        fields.add(new Field("acccurrency", DataType.LongType));
        fields.add(new Field("accamount", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));

        Algo algo = Algo.create("");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        Iterator<Row> it = sourceDataSet.copy().iterator();
        // Caches fetched balances, so each pair's balance is read once and appended once.
        Map<String, BigDecimal> balanceMap = new HashMap<>(16);
        while (it.hasNext()) {
            Row data = it.next();
            Object finAccountId = data.get(field);
            Object currencyId = data.get("acccurrency");
            // The key is the text of the two ids joined together.
            String key = String.valueOf(finAccountId) + currencyId;
            BigDecimal amount = BigDecimal.ZERO;
            if (!balanceMap.containsKey(key)) {
                // Balance from the helper for the account (or currency) and the currency.
                amount = BalanceReportHelper.getBankAccoutBalance(finAccountId, currencyId);
                balanceMap.put(key, amount);
                // Both ids must be Long values, or the cast throws ClassCastException.
                Object[] rows = {(Long) finAccountId, (Long) currencyId, amount};
                dsBuilder.append(rows);
            }
        }
        return dsBuilder.build();
    }

}
