/*
 * Checks how querySaleorderByConfig turns a JSON config into a sales order query. It covers the
 * default status, bill type, business type and current-month delivery date rules, and which filter
 * keys replace those defaults and which only narrow them. It also covers how dateField, qtyField
 * and amountField change both the filtered column and the returned values, how delivery plans are
 * attached, and the error code for each kind of bad config.
 */
package kd.mmc.mds.webapi;

import static java.util.Arrays.asList;
import static kd.mmc.mds.webapi.StoreFixture.assertFails;
import static kd.mmc.mds.webapi.StoreFixture.billNos;
import static kd.mmc.mds.webapi.StoreFixture.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MdsQuerySaleorderServiceTest {

    private final MdsQuerySaleorderService service = new MdsQuerySaleorderService();

    @BeforeEach
    void loadStore() {
        StoreFixture.load();
    }

    @Test
    @SuppressWarnings("unchecked")
    void defaultsToAuditedOrClosedStandardOrdersWithTheirDeliverPlans() {
        // A blank config is taken as no config, so every default applies.
        Map<String, Object> data = data(service.querySaleorderByConfig(" "));
        List<Map<String, Object>> orders = (List<Map<String, Object>>) data.get("data");
        // 默认：billstatus=C 或 closestatus=B，单据类型 sm_SalesOrder_STD_BT_S，交货日期在本月
        assertEquals(asList("XSDD-X", "XSDD-Y"), billNos(data));
        Map<String, Object> entry = ((List<Map<String, Object>>) orders.get(0).get("entries")).get(0);
        // 默认金额 = 含税单价 × (发货数量 − 退货数量)
        assertEquals(40, entry.get("amount"));
        assertEquals(8, entry.get("qty"));
        assertEquals("MAT01", entry.get("materialNumber"));

        // 交货计划按订单挂载；字段全空的计划行不输出，没有计划的订单挂空数组
        List<Map<String, Object>> plans = (List<Map<String, Object>>) orders.get(0).get("deliverPlans");
        assertEquals(1, plans.size());
        assertEquals(6, plans.get(0).get("planQty"));
        assertEquals("PCS", plans.get(0).get("planUnitNumber"));
        // The fixture writes today's date into the data, so the plan date reads as today at
        // midnight in the yyyy-MM-dd HH:mm:ss form.
        assertEquals(LocalDate.now() + " 00:00:00", plans.get(0).get("requireDate"));
        assertEquals(asList(), orders.get(1).get("deliverPlans"));
    }

    @Test
    void statusFiltersReplaceTheDefaultRule() {
        // Any billStatuses key drops the default status rule, so A alone yields only XSDD-W.
        assertEquals(asList("XSDD-W"), billNos(service.querySaleorderByConfig(
                "{\"filters\":{\"billStatuses\":[\"A\"]}}")));
        // 传 [] 不加单据状态过滤
        assertEquals(asList("XSDD-X", "XSDD-Y", "XSDD-W"), billNos(service.querySaleorderByConfig(
                "{\"filters\":{\"billStatuses\":[]}}")));
        // closeStatuses 与默认的 or 规则相与，只会收窄
        assertEquals(asList("XSDD-Y"), billNos(service.querySaleorderByConfig(
                "{\"filters\":{\"closeStatuses\":\"B\"}}")));
    }

    @Test
    void billtypeAndBiztypeDefaultOnlyWhenTheKeyIsAbsent() {
        // A list holding only a blank number still counts as the key being present. The bill type
        // default is therefore dropped, and XSDD-Z, which has another bill type, appears.
        assertEquals(asList("XSDD-X", "XSDD-Y", "XSDD-Z"), billNos(service.querySaleorderByConfig(
                "{\"filters\":{\"billtypeNumbers\":[\" \"]}}")));
        assertEquals(asList("XSDD-Z"), billNos(service.querySaleorderByConfig(
                "{\"filters\":{\"billtypeNumbers\":[\"sm_SalesOrder_OTHER\"]}}")));
        assertEquals(asList(), billNos(service.querySaleorderByConfig(
                "{\"filters\":{\"biztypeNumbers\":[\"211\"]}}")));
        assertEquals(asList("XSDD-X", "XSDD-Y"), billNos(service.querySaleorderByConfig(
                "{\"filters\":{\"biztypeNumbers\":[]}}")));
        // With the bill type default dropped, the ORG02 sales organization leaves only XSDD-Z.
        assertEquals(asList("XSDD-Z"), billNos(service.querySaleorderByConfig(
                "{\"filters\":{\"billtypeNumbers\":[],\"saleorgNumbers\":\"ORG02\"}}")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void dateFieldMovesTheFilterColumn() {
        String march = "\"dateRange\":{\"begin\":\"2025-03-01\",\"end\":\"2025-03-31\"}";
        // By default the range applies to the delivery date, and no order has a delivery date in
        // March 2025.
        assertEquals(asList(), billNos(service.querySaleorderByConfig("{" + march + "}")));
        Map<String, Object> data = data(service.querySaleorderByConfig(
                "{\"fieldConfig\":{\"dateField\":\"bizdate\",\"qtyField\":\"deliqty\",\"amountField\":\"amount\"}," + march + "}"));
        assertEquals(1, data.get("totalCount"));
        Map<String, Object> order = ((List<Map<String, Object>>) data.get("data")).get(0);
        Map<String, Object> entry = ((List<Map<String, Object>>) order.get("entries")).get(0);
        assertEquals("XSDD-X", order.get("billno"));
        // The entry's deliveryDate shows the configured date column, here bizdate. qty and amount
        // likewise come from deliqty and amount.
        assertEquals("2025-03-01 00:00:00", entry.get("deliveryDate"));
        assertEquals(10, entry.get("qty"));
        assertEquals(0, entry.get("amount"));
    }

    @Test
    void rejectsBadConfig() {
        assertFails("mmc.110010", service.querySaleorderByConfig("[1,"));
        // priceField is refused here as an unsupported field config, while the outbound bill
        // service accepts it.
        assertFails("mmc.110011", service.querySaleorderByConfig("{\"fieldConfig\":{\"priceField\":\"actualprice\"}}"));
        assertFails("mmc.110012", service.querySaleorderByConfig("{\"dateRange\":{\"end\":\"2025-02-30\"}}"));
        // An end date with no begin also fails when it is as early as 2000-01-01. It gets the same
        // code as an impossible calendar date.
        assertFails("mmc.110012", service.querySaleorderByConfig("{\"dateRange\":{\"end\":\"2000-01-01\"}}"));
    }
}
