/*
 * Runs the revdetail report through ReportRows and checks its detail, subtotal and total rows by
 * their sumlevel. The last two tests show the levels: 0 is a detail row, 1 a subtotal and 2 the
 * total. Each test passes BASE and then its own filters, which land later in the filter list, so a
 * test changes only what it needs. Amounts are compared as plain text with trailing zeros
 * stripped, so 50.00 reads "50".
 */
package kd.tmc.cim.report.data;

import static kd.tmc.cim.report.data.ReportRows.amount;
import static kd.tmc.cim.report.data.ReportRows.column;
import static kd.tmc.cim.report.data.ReportRows.one;
import static kd.tmc.cim.report.data.ReportRows.run;
import static kd.tmc.cim.report.data.ReportRows.runOn;
import static kd.tmc.cim.report.data.ReportRows.where;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class RevDetailReportDataListPluginTest {

    /**
     * These are the shared starting filters, with both subtotal and total rows on; a test that
     * turns one off appends an entry set to false.
     */
    private static final String[] BASE = {"filter_queryorg=1", "filter_statdim=finorginfo", "filter_currency=1",
            "filter_isshowsubtotal=true", "filter_isshowtotal=true"};

    private static List<Map<String, Object>> revDetail(String... filters) throws Exception {
        return run("revdetail", BASE, filters);
    }

    @Test
    public void givesEachAuditedRevenueAndRedemptionWithSubtotalAndTotal() throws Exception {
        List<Map<String, Object>> rows = revDetail();

        List<Map<String, Object>> revenues = where(rows, "finsubscribeno", "FS-001");
        assertEquals(2, revenues.size());
        // where matches as text, so the Date is compared through its string form; this picks one
        // of FS-001's two revenue rows.
        assertEquals("50", amount(one(revenues, "revexpiredate", java.sql.Date.valueOf("2026-02-01")), "planamount"));
        assertEquals("45", amount(one(revenues, "revexpiredate", java.sql.Date.valueOf("2026-02-01")), "realamount"));
        Map<String, Object> redemption = one(rows, "finsubscribeno", "FS-002");
        assertEquals("400", amount(redemption, "planamount"));
        assertEquals("400", amount(redemption, "realamount"));
        assertEquals("7200", amount(redemption, "surplusamount"));

        // FS-001's amount counts once although it has two revenue rows: 10000 + 12000.
        for (Map<String, Object> sum : Arrays.asList(one(rows, "sumlevel", 1), one(rows, "sumlevel", 2))) {
            // 22000 counts FS-001 once, although it has two revenue rows: 10000 + 12000.
            assertEquals("22000", amount(sum, "amount"));
            // 17200 is FS-002's 7200 plus 10000 from FS-001.
            assertEquals("17200", amount(sum, "surplusamount"));
            // 480 is 50 + 400 plus FS-001's other revenue of 30, the figure the range test sees on
            // its own.
            assertEquals("480", amount(sum, "planamount"));
            assertEquals("475", amount(sum, "realamount"));
        }
        // The subtotal row carries its label in finorgname.
        assertEquals("小计", one(rows, "sumlevel", 1).get("finorgname"));
    }

    @Test
    public void aSubscriptionRedeemedTwiceShowsItsSurplusAfterBothAndCountsOnce() throws Exception {
        // Uses a separate data file with no extra filters, in which FS-002 is redeemed twice.
        List<Map<String, Object>> rows = runOn("src/test/resources/redeemed-twice.sql", "revdetail", BASE);

        // FS-002: 1.2 * (10000 - 4000 - 1000) on both of its rows.
        assertEquals("[6000, 6000]", where(rows, "finsubscribeno", "FS-002").stream()
                .map(r -> amount(r, "surplusamount")).collect(Collectors.toList()).toString());
        for (Map<String, Object> sum : Arrays.asList(one(rows, "sumlevel", 1), one(rows, "sumlevel", 2))) {
            assertEquals("22000", amount(sum, "amount"));
            // 16000 is 6000 for FS-002, counted once, plus the same 10000 from FS-001 as in the
            // first test (17200 - 7200).
            assertEquals("16000", amount(sum, "surplusamount"));
        }
    }

    @Test
    public void subtotalsGroupByTheDimensionInTheReportCurrency() throws Exception {
        // The later entries switch the dimension to org and the currency to 2.
        List<Map<String, Object>> rows = revDetail("filter_statdim=org", "filter_currency=2");

        Map<String, Object> subtotal = one(rows, "sumlevel", 1);
        assertEquals("Org A", subtotal.get("orgname"));
        // Each figure is the currency-1 total times 0.14: 22000 gives 3080, 480 gives 67.2 and 475
        // gives 66.5. One org means one subtotal, equal to the total.
        assertEquals("3080", amount(subtotal, "amount"));
        assertEquals("67.2", amount(subtotal, "planamount"));
        assertEquals("66.5", amount(one(rows, "sumlevel", 2), "realamount"));
    }

    @Test
    public void theRevenueDateRangeLimitsRevenueAndRedemptionRows() throws Exception {
        List<Map<String, Object>> rows = revDetail("filter_isshowsubtotal=false", "frevranges=custom",
                "frevranges_startdate=2026-04-01", "frevranges_enddate=2026-06-10");

        // The result is two detail rows and the total; subtotals are off, so there is no level 1.
        assertEquals("[0, 0, 2]", column(rows, "sumlevel").toString());
        // 430 is FS-001's 30 plus FS-002's 400; FS-001's revenue of 50 falls outside the range.
        assertEquals("430", amount(one(rows, "sumlevel", 2), "planamount"));
        assertEquals("30", amount(one(rows, "finsubscribeno", "FS-001"), "planamount"));
    }

    @Test
    public void withoutSubtotalsOrTotalOnlyTheDetailRowsComeBack() throws Exception {
        List<Map<String, Object>> rows = revDetail("filter_isshowsubtotal=false", "filter_isshowtotal=false");

        // The three detail rows are FS-001's two revenues and FS-002's redemption.
        assertEquals("[0, 0, 0]", column(rows, "sumlevel").toString());
    }
}
