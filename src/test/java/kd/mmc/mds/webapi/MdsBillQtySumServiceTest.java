/*
 * Checks that sumBillQty counts bills and entries and totals entry amounts for both outbound bills
 * and sales orders. It also checks that padded arguments are trimmed and echoed back, and which
 * error code each bad argument yields.
 */
package kd.mmc.mds.webapi;

import static kd.mmc.mds.webapi.StoreFixture.assertFails;
import static kd.mmc.mds.webapi.StoreFixture.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MdsBillQtySumServiceTest {

    private final MdsBillQtySumService service = new MdsBillQtySumService();

    @BeforeEach
    void loadStore() {
        StoreFixture.load();
    }

    @Test
    void sumsTheEntryAmountsOfThisMonthsOutboundBills() {
        // 本月已审核标准出库单 XSCK-A (40 + 10) 与 XSCK-D (7)
        Map<String, Object> all = data(service.sumBillQty("im_saloutbill", null, null));
        assertEquals(2, all.get("billCount"));
        assertEquals(3, all.get("entryCount"));
        // Parsed JSON gives a Double for 57.0 but an Integer for 46 below, so these asserts also
        // pin the number form in which each entity's total is written.
        assertEquals(57.0, all.get("totalAmount"));

        String firstOfMonth = LocalDate.now().withDayOfMonth(1).toString();
        Map<String, Object> org = data(service.sumBillQty(" im_saloutbill ", firstOfMonth, " ORG01 "));
        assertEquals("im_saloutbill", org.get("billEntity"));
        assertEquals(firstOfMonth, org.get("bizDate"));
        // With the first of this month and ORG01, only one bill remains: 40 + 10 = 50.
        assertEquals(1, org.get("billCount"));
        assertEquals(50.0, org.get("totalAmount"));
    }

    @Test
    void sumsTheEntryAmountsOfThisMonthsSalesOrders() {
        // 本月交货的 XSDD-X (5 × 8) 与 XSDD-Y (2 × 3)
        Map<String, Object> all = data(service.sumBillQty("sm_salorder", "", null));
        assertEquals(2, all.get("billCount"));
        assertEquals(2, all.get("entryCount"));
        assertEquals(46, all.get("totalAmount"));
        // An organization with no matching orders gives a zero count, not a failure.
        assertEquals(0, data(service.sumBillQty("sm_salorder", null, "ORG02")).get("billCount"));
    }

    @Test
    void rejectsAMissingOrUnsupportedEntityAndPassesQueryFailuresOn() {
        assertFails("mmc.100101", service.sumBillQty("  ", null, null));
        assertFails("mmc.100102", service.sumBillQty("pm_purorder", null, null));
        assertFails("mmc.100012", service.sumBillQty("im_saloutbill", "2025/01/01", null));
    }
}
