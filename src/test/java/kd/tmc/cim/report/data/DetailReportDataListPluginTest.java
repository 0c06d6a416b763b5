/*
 * Checks the detail report's subscription rows, subtotals and total against fixed bills. Each run
 * starts from orgs 1 and 2, the institution dimension, currency 1, a fixed cut-off date, finished
 * bills included, and no subtotal or total rows. Each test passes filters that change one of these
 * settings. billNos reduces a result to the bill numbers of its detail rows, so tests can check
 * which subscriptions a filter keeps. Amounts are read from single rows found by bill number or
 * sumlevel.
 */
package kd.tmc.cim.report.data;

import static kd.tmc.cim.report.data.ReportRows.amount;
import static kd.tmc.cim.report.data.ReportRows.column;
import static kd.tmc.cim.report.data.ReportRows.one;
import static kd.tmc.cim.report.data.ReportRows.run;
import static kd.tmc.cim.report.data.ReportRows.where;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DetailReportDataListPluginTest {

    private static List<Map<String, Object>> detail(String... filters) throws Exception {
        String[] base = {"filter_queryorg=1,2", "filter_statdim=finorginfo", "filter_currency=1",
                "filter_cutoffdate=2026-12-01", "filter_isinclude=true", "filter_isshowsubtotal=false",
                "filter_isshowtotal=false"};
        return run("detail", base, filters);
    }

    /**
     * Only detail rows (sumlevel 0) are kept and null bill numbers are dropped, so subtotal and
     * total rows never enter the set.
     */
    private static HashSet<Object> billNos(List<Map<String, Object>> rows) {
        HashSet<Object> billNos = new HashSet<>(column(where(rows, "sumlevel", 0), "finsubscribeno"));
        billNos.remove(null);
        return billNos;
    }

    @Test
    public void givesEachSubscriptionWithItsRedeemedRevenueAndRemainingAmounts() throws Exception {
        List<Map<String, Object>> rows = detail("filter_isshowsubtotal=true", "filter_isshowtotal=true");

        // FS-001, redeemed by amount, keeps 7000 of its 10000 after a 3000 redemption, and has no
        // net value of its own (reviopv 0).
        Map<String, Object> amountRedeemed = one(rows, "finsubscribeno", "FS-001");
        assertEquals("3000", amount(amountRedeemed, "totalamount"));
        assertEquals("75", amount(amountRedeemed, "realamount_report"));
        assertEquals("80", amount(amountRedeemed, "planamount"));
        assertEquals("7000", amount(amountRedeemed, "surplusamount"));
        assertEquals("0", amount(amountRedeemed, "reviopv"));

        // FS-002 is redeemed in copies and valued at its latest net value: after 4000 of its 10000
        // copies are redeemed, the remaining 6000 at 1.3 give 7800.
        Map<String, Object> copiesRedeemed = one(rows, "finsubscribeno", "FS-002");
        assertEquals("4000", amount(copiesRedeemed, "totalcopies"));
        assertEquals("400", amount(copiesRedeemed, "realamount_report"));
        assertEquals("7800", amount(copiesRedeemed, "surplusamount"));

        // FS-003 is in dollars: at rate 7 its amount becomes 35000 in the report currency, so it
        // is 5000 in its own currency.
        Map<String, Object> dollars = one(rows, "finsubscribeno", "FS-003");
        assertEquals("7", amount(dollars, "rate"));
        assertEquals("35000", amount(dollars, "amount_report"));

        // Subtotals and the total add detail rows only. Alpha Bank's 26000 plus Beta Securities'
        // 35000 make the 61000 total, and the 475 revenue is FS-001's 75 plus FS-002's 400.
        List<Map<String, Object>> subtotals = where(rows, "sumlevel", 1);
        assertEquals("26000", amount(one(subtotals, "finorginfomain", "Alpha Bank"), "amount_report"));
        assertEquals("475", amount(one(subtotals, "finorginfomain", "Alpha Bank"), "realamount_report"));
        assertEquals("35000", amount(one(subtotals, "finorginfomain", "Beta Securities"), "amount_report"));
        Map<String, Object> total = one(rows, "sumlevel", 2);
        assertEquals("61000", amount(total, "amount_report"));
        assertEquals("475", amount(total, "realamount_report"));
    }

    @Test
    public void subtotalsFollowTheDimensionAndAreLeftOutWhenNotAsked() throws Exception {
        // Under the org dimension the same 61000 splits into Org A's 23000 and Org B's 38000.
        List<Map<String, Object>> byOrg = detail("filter_statdim=org", "filter_isshowsubtotal=true");
        List<Map<String, Object>> subtotals = where(byOrg, "sumlevel", 1);
        assertEquals(2, subtotals.size());
        assertEquals("23000", amount(one(subtotals, "orgname", "Org A"), "amount_report"));
        assertEquals("38000", amount(one(subtotals, "orgname", "Org B"), "amount_report"));

        // With neither subtotals nor a total, only the five counted bills remain.
        assertEquals(5, detail().size());
    }

    @Test
    public void onlineBillsCountOnceTheBankConfirmedThemOrTheyAreRenewals() throws Exception {
        // FS-004 is online and refused by the bank; FS-006 is not audited.
        assertEquals(new HashSet<>(Arrays.asList("FS-001", "FS-002", "FS-003", "FS-005", "FS-007")), billNos(detail()));
    }

    @Test
    public void billFiltersNarrowTheSubscriptions() throws Exception {
        // Leaving out finished bills drops FS-005; choosing copies redemption keeps only FS-002.
        assertEquals(new HashSet<>(Arrays.asList("FS-001", "FS-002", "FS-003", "FS-007")),
                billNos(detail("filter_isinclude=false")));
        assertEquals(new HashSet<>(Arrays.asList("FS-002")), billNos(detail("filter_redeemway1=copies_redeem")));

        // A head filter on the bill number narrows the total too, down to FS-002's own 12000.
        List<Map<String, Object>> headFiltered = detail("finsubscribeno==:FS-002", "filter_isshowtotal=true");
        assertEquals(new HashSet<>(Arrays.asList("FS-002")), billNos(headFiltered));
        assertEquals("12000", amount(one(headFiltered, "sumlevel", 2), "amount_report"));
    }

    @Test
    public void theCutOffDateLimitsBillsRedemptionsRevenueAndNetValue() throws Exception {
        // At the earlier cut-off FS-001 already has its 3000 redemption but less revenue: 45
        // realized and 50 planned, instead of 75 and 80.
        List<Map<String, Object>> rows = detail("filter_cutoffdate=2026-04-15", "filter_isinclude=false");

        // FS-007 is valued after the cut-off; FS-005 is finished only after it.
        assertEquals(new HashSet<>(Arrays.asList("FS-001", "FS-002", "FS-003", "FS-005")), billNos(rows));
        Map<String, Object> amountRedeemed = one(rows, "finsubscribeno", "FS-001");
        assertEquals("3000", amount(amountRedeemed, "totalamount"));
        assertEquals("45", amount(amountRedeemed, "realamount_report"));
        assertEquals("50", amount(amountRedeemed, "planamount"));
        // FS-002 has no redemption yet, so all 10000 copies are valued at that date's net value,
        // 1.25, which gives 12500.
        Map<String, Object> copiesRedeemed = one(rows, "finsubscribeno", "FS-002");
        assertEquals("0", amount(copiesRedeemed, "totalamount"));
        assertEquals("1.25", amount(copiesRedeemed, "iopv"));
        assertEquals("12500", amount(copiesRedeemed, "surplusamount"));
        // FS-005 still counts even though finished bills are excluded, with its 1000 outstanding.
        assertEquals("1000", amount(one(rows, "finsubscribeno", "FS-005"), "surplusamount"));
    }
}
