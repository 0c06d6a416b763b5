/*
 * Checks the balance report's account rows against fixed bills. Each run starts from orgs 1 and 2,
 * the institution dimension, currency 1, unit 1, no detail lines and a total row. Extra filters
 * change one of these settings; for example, the total row disappears when filter_isshowtotal is
 * false. The cases cover account sums beside balances, bills lacking revenue or redemptions, the
 * currency dimension, scaled detail lines and date ranges.
 */
package kd.tmc.cim.report.data;

import static kd.tmc.cim.report.data.ReportRows.amount;
import static kd.tmc.cim.report.data.ReportRows.column;
import static kd.tmc.cim.report.data.ReportRows.one;
import static kd.tmc.cim.report.data.ReportRows.run;
import static kd.tmc.cim.report.data.ReportRows.where;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BalanceReportDataListPluginTest {

    private static List<Map<String, Object>> balance(String... filters) throws Exception {
        String[] base = {"filter_queryorg=1,2", "filter_statdim=finorginfo", "filter_currency=1",
                "filter_currencyunit=1", "filter_isshowdetail=false", "filter_isshowtotal=true"};
        return run("balance", base, filters);
    }

    /**
     * An account such as ACC-103 has one row per currency, so a row is picked by both.
     */
    private static Map<String, Object> account(List<Map<String, Object>> rows, String account, String currency) {
        return one(where(rows, "finaccount", account), "acccurrencyname", currency);
    }

    @Test
    public void sumsTheSubscriptionsOfEachAccountBesideItsBalance() throws Exception {
        List<Map<String, Object>> rows = balance();

        // ACC-101 holds FS-001 and FS-005, so its 4000 redeemed is FS-001's 3000 plus FS-005's
        // 1000, and its 75 realized revenue is FS-001's.
        Map<String, Object> amountRedeemed = account(rows, "ACC-101", "CNY");
        assertEquals("Alpha Bank", amountRedeemed.get("finorginfomain"));
        assertEquals("60000", amount(amountRedeemed, "accamount"));
        assertEquals("11000", amount(amountRedeemed, "accfinamount"));
        assertEquals("4000", amount(amountRedeemed, "accredamount"));
        assertEquals("280", amount(amountRedeemed, "accplanamount"));
        assertEquals("75", amount(amountRedeemed, "accrealamount"));
        // ACC-102 carries FS-002, redeemed in copies: its 4000 copies and 400 revenue are that
        // bill's.
        Map<String, Object> copiesRedeemed = account(rows, "ACC-102", "CNY");
        assertEquals("10800", amount(copiesRedeemed, "accsurplusamount"));
        assertEquals("4000", amount(copiesRedeemed, "accredcopies"));
        assertEquals("400", amount(copiesRedeemed, "accrealamount"));

        // The total row (sumlevel 2) joins four account rows to make five.
        Map<String, Object> total = one(rows, "sumlevel", 2);
        assertEquals("89000", amount(total, "accamount"));
        assertEquals("33000", amount(total, "accfinamount"));
        assertEquals("400", amount(total, "accplanamount"));
        assertEquals(5, rows.size());
        assertEquals(4, balance("filter_isshowtotal=false").size());
    }

    @Test
    public void billsWithoutRevenueOrRedemptionKeepTheirOwnPlanAndNothingRedeemed() throws Exception {
        List<Map<String, Object>> rows = balance();

        Map<String, Object> dollars = account(rows, "ACC-103", "USD");
        assertEquals("100", amount(dollars, "accplanamount"));
        assertEquals("0", amount(dollars, "accredamount"));
        assertEquals("0", amount(account(rows, "ACC-103", "CNY"), "accredamount"));
        assertEquals("18", amount(account(rows, "ACC-103", "CNY"), "accrealamount"));
    }

    @Test
    public void theCurrencyDimensionAddsTheBalancesOfAllAccountsInTheCurrency() throws Exception {
        List<Map<String, Object>> rows = balance("filter_statdim=currency");

        // In the currency dimension each balance adds all accounts of that currency, so CNY's
        // 81000 and USD's 8000 give the 89000 total of the institution dimension.
        assertEquals("81000", amount(one(rows, "acccurrencyname", "CNY"), "accamount"));
        assertEquals("28000", amount(one(rows, "acccurrencyname", "CNY"), "accfinamount"));
        assertEquals("8000", amount(one(rows, "acccurrencyname", "USD"), "accamount"));
    }

    @Test
    public void detailLinesShowEachBillUnderItsAccountScaledByTheUnit() throws Exception {
        // Unit 10 divides money by ten but not copies: FS-002's 12000 amount shows as 1200 and its
        // 400 revenue as 40, while its 4000 redeemed copies stay 4000.
        List<Map<String, Object>> rows = balance("filter_isshowdetail=true", "filter_currencyunit=10");

        assertEquals("[FS-001, FS-005]", column(where(rows, "finaccount", "ACC-101"), "finsubscribeno").toString());
        Map<String, Object> copiesRedeemed = one(rows, "finsubscribeno", "FS-002");
        assertEquals("15000", amount(copiesRedeemed, "accfinamount"));
        assertEquals("1200", amount(copiesRedeemed, "amount"));
        assertEquals("520", amount(copiesRedeemed, "totalamount"));
        assertEquals("4000", amount(copiesRedeemed, "totalcopies"));
        // Valued at the latest net value, 1.3: 1.3 * 6000 / 10.
        assertEquals("780", amount(copiesRedeemed, "surplusamount"));
        assertEquals("40", amount(copiesRedeemed, "realamount"));
        assertEquals("0", amount(one(rows, "finsubscribeno", "FS-001"), "avgiopv"));
    }

    @Test
    public void dateRangesLimitTheRedemptionsAndRevenueOfTheDetailLines() throws Exception {
        List<Map<String, Object>> rows = balance("filter_isshowdetail=true", "fredranges=custom",
                "fredranges_startdate=2026-05-01", "fredranges_enddate=2026-12-31", "frevranges=custom",
                "frevranges_startdate=2026-04-01", "frevranges_enddate=2026-12-31");

        // FS-001's 3000 redemption falls before May, so none is counted and its remaining amount
        // goes back to 10000. FS-005's 1000 redemption lies inside the range and stays.
        Map<String, Object> amountRedeemed = one(rows, "finsubscribeno", "FS-001");
        assertEquals("0", amount(amountRedeemed, "totalamount"));
        assertEquals("10000", amount(amountRedeemed, "surplusamount"));
        assertEquals("30", amount(amountRedeemed, "totalplanamount"));
        assertEquals("1000", amount(one(rows, "finsubscribeno", "FS-005"), "totalamount"));
    }
}
