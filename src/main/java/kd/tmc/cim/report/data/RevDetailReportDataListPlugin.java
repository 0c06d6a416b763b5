/*
 * Builds the detail rows of a tree report on financial subscriptions and the revenue or redemption
 * records posted against them, then adds subtotal and grand-total rows. queryDataSet reads the
 * subscriptions that match the report filter and splits them by redeemway. Amount-redeemed
 * subscriptions are joined to audited revenue records, copy-redeemed ones to audited redemption
 * records, and the two results are unioned. The statistics dimension read there is kept in statDim
 * and picks the grouping, label, join and sort fields for the later hooks, so queryDataSet must
 * run first on the same instance. Plan and real amounts are summed per row, while subscription
 * amount and surplus amount are summed over distinct subscriptions.
 */
package kd.tmc.cim.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class RevDetailReportDataListPlugin extends AbstractTmcTreeReportDataPlugin {

	// 投资主体, 投资对象别名
	private static final String FINSUBSCRIBE_HEAD_PROPS = "id as finid, case when finorginfo.bank_cate.name is null then finorginfo.name else finorginfo.bank_cate.name end as finorginfomain,"
				+ "finorginfo.name as finorgname,org.id as orgid, org.name as orgname, finaccount,"
				+ "investvarieties.name as investvarietyname, currency.id as currencyid, currency.name as currencyname, productno,productname, billno as finsubscribeno,"
				+ "amount,surplusamount,buycopies,iopv,surpluscopies,purchasedate,expiredate,term,creator,redeemway";
	// 赎回表别名，同列字段别名尽量一样
	private static final String REDEEM_PROPS = "'redeem' as revsrctype, id, finbillno.id as finbillid, "
			+ "'' as basis, '' as revenuetype, null as revenuedays, "
			+ " expiredate as revexpiredate, copies as  revcopies, iopv as reviopv ";
	// 收益表别名，同列字段别名尽量一样
	private static final String REVENUE_RPOPS = "'rev' as revsrctype, id, finbillno.id as finbillid, "
			+ "basis, revenuetype, revenuedays, expiredate as revexpiredate, copies as revcopies, iopv as reviopv, "
			+ "revenueamount as planamount, amount as realamount";
	// 最终报表显示的列
	private static final String REPORT_COLUM_SHENGOU_PROPS = "finid,finorginfomain,finorgname,orgid, orgname, finaccount,investvarietyname,"
			+ "currencyid, currencyname, productno,productname, finsubscribeno,amount,surplusamount,buycopies,"
			+ "iopv,surpluscopies,purchasedate,expiredate,term,creator,redeemway";

	/**
	 * Revenue-side columns kept from the amount-redeem join; their names and order match
	 * REPORT_COLUM_REDEAM_REV_PROPS so the two joined sets line up in the union.
	 */
	private static final String REPORT_COLUM_REV_PROPS =
			"revsrctype, id, basis, revenuetype, revenuedays, " + "revexpiredate, revcopies, reviopv, planamount, realamount";
	/**
	 * For redemption rows, plan and real amounts are both the value gain on the redeemed copies,
	 * (reviopv - iopv) * revcopies, with iopv taken from the subscription; e.g. 1.05 redeemed
	 * against 1.00 bought on 1000 copies gives 50 for both.
	 */
	private static final String REPORT_COLUM_REDEAM_REV_PROPS =
			"revsrctype, id, basis, revenuetype, revenuedays, "
					+ "revexpiredate, revcopies, reviopv, (reviopv-iopv)*revcopies as planamount, (reviopv-iopv)*revcopies"
					+ " as realamount";

	/**
	 * Sort keys per statistics dimension; sumlevel follows the grouping field, so within each
	 * group value rows are ordered by level before the finer name fields.
	 */
	private static final String[] ORDERBY_DIM_FINORG = new String[] {"finorginfomain", "sumlevel","finorgname", "orgname"};
	private static final String[] ORDERBY_DIM_ORG = new String[] {"orgname", "sumlevel","finorginfomain", "finorgname"};
	private static final String[] ORDERBY_DIM_INVESTVARIETIE = new String[] {"investvarietyname", "sumlevel","finorginfomain", "finorgname", "orgname"};
	private static final String[] ORDERBY_DIM_FINACCT = new String[] {"finaccount", "sumlevel","finorginfomain", "finorgname", "orgname"};
	private static final String[] ORDERBY_DIM_CURRENCY = new String[] {"currencyname", "sumlevel","finorginfomain", "finorgname", "orgname"};

	/**
	 * Set from filter_statdim in queryDataSet and read by the grouping, label, join and ordering
	 * helpers that the subtotal, total and sort hooks call.
	 */
	private String statDim;

	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		Map<String, Object> paramMap = transQueryParam(queryParam);

		// Dropped before the filter is built, so initReportFilter does not restrict the
		// subscription query by this currency value.
		paramMap.remove("filter_currency");

		// 投资主体, 投资对象，日期范围
		QFilter finSubFilter = ReportHelper.initReportFilter(paramMap, getQueryOrgIds(queryParam));
		statDim = (String)paramMap.get("filter_statdim");

		//查询申购单数据集
		DataSet finSubscribeDS = QueryServiceHelper.queryDataSet("finsubscribe", "cim_finsubscribe",
				FINSUBSCRIBE_HEAD_PROPS, finSubFilter.toArray(), null);
		// With no subscriptions, a dataset with one column and no rows is returned and the revenue
		// and redemption queries are skipped.
		if (finSubscribeDS.isEmpty()) {
			return createEmptyDS();
		}

		// 加上收益日期范围
		// 收益表条件：1. 档期为审核状态 2. finbillno 是申购单 id
		List<Long> fsRevIds = getFinSubscribeIds(finSubscribeDS, "amount_redeem");
		QFilter revQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		revQF.and(new QFilter("finbillno.id","in", fsRevIds));
		String revexpireRanges = (String)paramMap.get("frevranges");
		// The same frevranges value limits both revenue and redemption records by their
		// expiredate.
		ReportHelper.buildDateSearchRanges(revQF, "frevranges", revexpireRanges, "expiredate", paramMap);
		DataSet revenueDS = QueryServiceHelper.queryDataSet("finsubscribe", "cim_revenue",
				REVENUE_RPOPS, revQF.toArray(), null);

		// 加上收益日期范围
		// 赎回表单条件：1. 档期为审核状态 2. finbillno 是申购单 id
		fsRevIds = getFinSubscribeIds(finSubscribeDS, "copies_redeem");
		QFilter revRedeemQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		revRedeemQF.and(new QFilter("finbillno.id","in", fsRevIds));
		ReportHelper.buildDateSearchRanges(revRedeemQF, "frevranges", revexpireRanges, "expiredate", paramMap);
		DataSet revRedeemDS = QueryServiceHelper.queryDataSet("finsubscribe", "cim_redeem",
				REDEEM_PROPS, revRedeemQF.toArray(), null);

		// 关联
		DataSet amountJoinedDS = finSubscribeDS.filter("redeemway='amount_redeem'")
				.join(revenueDS).on("finid","finbillid")
				.select(REPORT_COLUM_SHENGOU_PROPS.split(","),
						REPORT_COLUM_REV_PROPS.split(",")).finish();

		// Both joins select the same subscription columns followed by same-named revenue columns,
		// which lets the final union match them; redemption rows get planamount and realamount
		// computed in the select.
		DataSet copiesJoinedDS = finSubscribeDS.filter("redeemway='copies_redeem'")
				.join(revRedeemDS).on("finid","finbillid")
				.select(REPORT_COLUM_SHENGOU_PROPS.split(","),
						REPORT_COLUM_REDEAM_REV_PROPS.split(",")).finish();

		//赎回表无收益数据行协议赎回份额字段为空，需赋值，避免下步相加空-->null
		copiesJoinedDS = copiesJoinedDS.updateField("revcopies", "case when revcopies is null then 0 else revcopies end");
		// Copies of all the subscription's redemptions, so its rows share one surplus amount
		DataSet redeemedCopiesDS = copiesJoinedDS.copy().groupBy(new String[] {"finid"}).sum("revcopies").finish()
				.select(new String[] {"finid", "revcopies as redeemedcopies"});
		copiesJoinedDS = copiesJoinedDS.join(redeemedCopiesDS).on("finid", "finid")
				.select(copiesJoinedDS.getRowMeta().getFieldNames(), new String[] {"redeemedcopies"}).finish()
				.updateField("surplusamount", "iopv * (buycopies-redeemedcopies)")
				.removeFields(new String[] {"redeemedcopies"});

		// Before this union, copy-redeemed rows had null revcopies set to 0 and surplusamount
		// recomputed as iopv * (buycopies - copies of all the subscription's redemptions), e.g.
		// 1.00 * (10000 - 1000 - 2000) = 7000 on both rows of a subscription redeemed twice;
		// amount-redeemed rows keep the stored surplusamount.
		return amountJoinedDS.union(copiesJoinedDS);
	}

	@Override
	public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		// An empty input is returned unchanged, without the opercol and exchrate columns.
		if (dataSet.isEmpty()) {
			return dataSet;
		}

		String detailName = ResManager.loadKDString("查看详情", "DepositSumRptDataListPlugin_1", "tmc-cim-report", new Object[0]);
		// opercol holds the localized detail text only on sumlevel 0 rows and is empty elsewhere;
		// exchrate copies rate.
		dataSet = dataSet.addFields(new String[] { "case when sumlevel = 0 then '" + detailName + "' else '' end as detail","rate" }, new String[] { "opercol","exchrate" });
		// 将原金额（本币）字段设为报表金额字段
		dataSet = dataSet.updateFields(
				new String[] { "amount", "surplusamount", "iopv", "planamount", "realamount", "reviopv" }, new String[] {
						"amount_report", "surplusamount_report", "iopv_report", "planamount_report", "realamount_report",
						"reviopv_report"
					});
		// The six amount fields now carry the values of their _report counterparts, so displayed
		// amounts are the report-currency figures.
		return dataSet;
	}

	@Override
	protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
		Boolean isShowSubTotal = (Boolean)paramMap.get("filter_isshowsubtotal");
		if (isShowSubTotal) {
			// 添加子汇总行（金额字段汇总）虚拟字段（是实际字段，不需虚转实）
			String subNameField = subNameField();
			List<String> groupFields = groupFields();
			List<String> sumFields = new ArrayList<>(5);
			sumFields.add("planamount_report");
			sumFields.add("realamount_report");
			// Plan and real amounts are subtotalled over top-level rows (pid '0') by the
			// dimension's group fields, so every revenue or redemption row counts.
			DataSet subTotalDS = addSubTotalDataSet(bizDs.copy().filter("pid = '0'"),groupFields, sumFields, subNameField,subDisplayName());

			// 子汇总用原金额字段求和
			List<String> fieldNames = getFieldNamesFromRowMeta(bizDs.getRowMeta());
			String joinField = getJoinFieldByDim(statDim);
			// Subscription amounts repeat on each revenue row of the same subscription, so they
			// are summed over distinct subscription rows instead; a 10000 subscription with three
			// revenue rows adds 10000, not 30000. The empty hej column is this subtotal's name
			// field.
			DataSet finsubDS = bizDs.copy().select(("finid,amount,amount_report,surplusamount,surplusamount_report, statcurrency, sumlevel, '' as hej," + joinField)).distinct();
			List<String> finsubSumFields = new ArrayList<>(5);
			finsubSumFields.add("amount_report");
			finsubSumFields.add("surplusamount_report");
			DataSet finsubSubTotalDS = addSubTotalDataSet(finsubDS,groupFields, finsubSumFields, "hej");

			// The row-level amount sums are dropped and replaced by the distinct-subscription
			// sums, joined on the dimension field, statcurrency and sumlevel; the select restores
			// bizDs's column list so the union lines up.
			subTotalDS = subTotalDS.removeFields(new String[] {"amount_report", "surplusamount_report"});
			// After the casts, rowid is replaced by uniqueRow and pid and isgroupnode by '0',
			// placing each subtotal row at the top level.
			subTotalDS = subTotalDS.join(finsubSubTotalDS).on(joinField, joinField).on("statcurrency", "statcurrency").on("sumlevel", "sumlevel")
					.select(fieldNames.toArray(new String[0])).finish()
					.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"})
					.updateFields(new String[]{"rowid", "pid", "isgroupnode"}, new String[]{uniqueRow, "'0'", "'0'"});

			// Subtotal rows are merged with the detail rows and the result sorted by the
			// dimension's order fields.
			bizDs = bizDs.union(subTotalDS).orderBy(orderByFields().toArray(new String[0]));
		}else {
			// Without subtotals the rows are still sorted by the same dimension order.
			bizDs = bizDs.orderBy(orderByFields().toArray(new String[0]));
		}

		return bizDs;
	}

	@Override
	protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
		Boolean isShowTotal = (Boolean)paramMap.get("filter_isshowtotal");

		if (isShowTotal) {
			DataSet ds = bizDs.copy();
			// 统计列标识
			String sumNameField = getTotalFieldByDim(statDim);
			List<String> sumFields = new ArrayList<>(5);
			sumFields.add("planamount_report");
			sumFields.add("realamount_report");
			// Plan and real totals use only level 1 rows; the total row's rowid is built from
			// uniqueRow and the label field, with pid "0".
			DataSet totalDS = addAllTotalDataSet(ds.filter("level=1"), sumFields, sumNameField)
					.updateFields(new String[]{"rowid", "pid", "isgroupnode"},
							new String[]{uniqueRow + "+" + sumNameField, "0", "'0'"});

			List<String> fieldNames = getFieldNamesFromRowMeta(ds.getRowMeta());
			String joinField = getJoinFieldByDim(statDim);
			// As for subtotals, amount and surplus amount are summed over distinct subscription
			// rows so repeated revenue rows do not multiply them.
			DataSet finsubDS = ds.select(("finid,amount,amount_report,surplusamount,surplusamount_report, statcurrency, sumlevel, '' as hej,"+ joinField)).distinct();
			List<String> finsubSumFields = new ArrayList<>(5);
			finsubSumFields.add("amount_report");
			finsubSumFields.add("surplusamount_report");
			DataSet finsubTotalDS = addAllTotalDataSet(finsubDS, finsubSumFields, sumNameField);

			totalDS = totalDS.removeFields(new String[] {"amount_report", "surplusamount_report"});
			// The two totals are joined on sumlevel alone, then cut back to the full column list
			// of ds.
			totalDS = totalDS.join(finsubTotalDS).on("sumlevel", "sumlevel").select(fieldNames.toArray(new String[0])).finish();
			// rowid and pid are cast to String to match the detail rows before the union.
			bizDs = ds.union(totalDS.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"}));
		}
		return bizDs;
	}

	@Override
	protected List<String> orinalAmountField() {
		// These six names are the ones whose _report counterparts reDealResultDataSet copies back.
		return Arrays.asList("amount", "surplusamount", "planamount", "realamount", "iopv", "reviopv");
	}

	@Override
	protected String getCurrencyField() {
		// The currency id column selected in FINSUBSCRIBE_HEAD_PROPS.
		return "currencyid";
	}

	@Override
	public String subNameField() {
		// Subtotal label column: finorgname for the finorginfo dimension, finorginfomain for any
		// other.
		return getSumFieldNameByDim(statDim);
	}

	@Override
	public String sumNameField() {
		return getTotalFieldByDim(statDim);
	}

	@Override
	public List<String> groupFields() {
		return getGroupFieldsByDim(statDim);
	}

	@Override
	public List<String> sumAmountFields() {
		List<String> sumFields = new ArrayList<>(5);
		// Summed on subtotal and total rows; planamount and realamount per row, amount and
		// surplusamount per distinct subscription.
		sumFields.add("planamount");
		sumFields.add("realamount");
		sumFields.add("amount");
		sumFields.add("surplusamount");
		return sumFields;
	}

	@Override
	public List<String> orderByFields() {
		return Arrays.asList(getOrderbyByDim(statDim));
	}

	private List<String> getGroupFieldsByDim(String statdim) {
		List<String> groupFields = new ArrayList<>(3);

		// Example: "org" gives [orgname, statcurrency]; an unknown dimension falls back to
		// finorginfomain.
		switch (statdim) {
			case "finorginfo":
				groupFields.add("finorginfomain");
				break;
			case "org":
				groupFields.add("orgname");
				break;
			case "investvarieties":
				groupFields.add("investvarietyname");
				break;
			case "finaccount":
				groupFields.add("finaccount");
				break;
			case "currency":
				groupFields.add("currencyname");
				break;
			default:
				groupFields.add("finorginfomain");
		}

		// statcurrency is appended for every dimension, so each group covers a single statistics
		// currency.
		groupFields.add("statcurrency");

		return groupFields;
	}

	private String getSumFieldNameByDim(String statdim) {
		if("finorginfo".equals(statdim)){
			return "finorgname";
		}else{
			return "finorginfomain";
		}
	}

	private String[] getOrderbyByDim(String statdim) {
		// finorginfo and any unknown dimension keep ORDERBY_DIM_FINORG.
		String[] ret = ORDERBY_DIM_FINORG;
		switch (statdim) {
			case "finorginfo":break;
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
			default: break;
		}

		return ret;
	}

	private String getTotalFieldByDim(String statdim) {
		// Same mapping as getJoinFieldByDim; unknown dimensions keep finorginfomain.
		String field = "finorginfomain";
		switch (statdim) {
			case "finorginfo":
				field = "finorginfomain";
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
			default: break;
		}

		return field;
	}

	private String getJoinFieldByDim(String statdim) {
		// The key on which subtotal rows are joined to the distinct-subscription subtotals.
		String field = "finorginfomain";
		switch (statdim) {
			case "finorginfo":
				field = "finorginfomain";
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
			default: break;
		}

		return field;
	}

	private List<String> getFieldNamesFromRowMeta(RowMeta rowMeta) {
		// Used to restore the full column list after the subtotal and total joins.
		Field[] fields = rowMeta.getFields();
		List<String> fieldNames = new ArrayList<>(fields.length);
		for (Field f: fields) {
			fieldNames.add(f.getName());
		}

		return fieldNames;
	}

	private DataSet createEmptyDS() {
		// One string column named empty and no rows.
		RowMeta rowMeta = new RowMeta(new String[] {"empty"}, new DataType[] {DataType.StringType});
		return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
	}

	private List<Long> getFinSubscribeIds(DataSet finSubscribeDS, String redeemway) {
		// The loop walks a copy so finSubscribeDS can still be filtered and joined afterwards.
		DataSet fsDS = finSubscribeDS.copy();
		List<Long> ids = new ArrayList<>(10);
		for (Row row : fsDS) {
			// Rows with another or a null redeemway are skipped; each matching row adds its finid
			// once.
			if (redeemway.equals(row.getString("redeemway"))){
				ids.add(row.getLong("finid"));
			}
		}
		return ids;
	}
}
