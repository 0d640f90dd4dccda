/*
 * Exercises the outbound-bill queries of MdsQuerySaloutbillService against the fixture data.
 * querySaloutbillByBizTime takes a start time and a sales organization. querySaloutbillByConfig
 * takes an optional JSON config whose defaults, filters, date range and field config decide which
 * bills, and which of their entries, are returned; it can instead return an entity's schema.
 * dumpEntitySchema lists an entity's header fields, with its entry fields grouped by entry.
 */
package kd.mmc.mds.webapi;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.mmc.mds.webapi.StoreFixture.assertFails;
import static kd.mmc.mds.webapi.StoreFixture.billNos;
import static kd.mmc.mds.webapi.StoreFixture.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MdsQuerySaloutbillServiceTest {

    private final MdsQuerySaloutbillService service = new MdsQuerySaloutbillService();

    @BeforeEach
    void loadStore() {
        StoreFixture.load();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> bill) {
        return (List<Map<String, Object>>) bill.get("entries");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> bill(Map<String, Object> data, int index) {
        // The index follows the order in which the service sorted the bills.
        return ((List<Map<String, Object>>) data.get("data")).get(index);
    }

    @Test
    void byBizTimeGroupsAuditedBillsOfTheSalesOrgWithTheirEntries() {
        // The organization argument is trimmed before it is used.
        Map<String, Object> data = data(service.querySaloutbillByBizTime("2025-01-01", " ORG03 "));

        // 已审核、销售组织 ORG03、业务日期晚于 2025-01-01，按 biztime 升序；未审核的 XSCK-C 与 XSCK-D 不在内
        assertEquals(3, data.get("totalCount"));
        assertEquals(asList("XSCK-B", "XSCK-A", "XSCK-E"), billNos(data));
        Map<String, Object> billA = bill(data, 1);
        // A bill carries both organizations, so a bill stocked by ORG01 still matches the ORG03
        // sales filter.
        assertEquals("ORG01", billA.get("stockOrgNumber"));
        assertEquals("ORG03", billA.get("saleOrgNumber"));
        // cancelstatus is passed through as its stored code.
        assertEquals("A", billA.get("cancelstatus"));
        List<Map<String, Object>> entries = entries(billA);
        assertEquals(2, entries.size());
        // 默认金额 = 含税单价 × (基本数量 − 已退基本数量)
        assertEquals(40, entries.get(0).get("amount"));
        assertEquals(8, entries.get(0).get("qty"));
        assertEquals("MAT01", entries.get(0).get("materialNumber"));
        assertEquals("G01", entries.get(0).get("materialGroupNumber"));
        // The second entry's amount parses as a Double and the first as an Integer, so each assert
        // also pins the JSON number form.
        assertEquals(10.0, entries.get(1).get("amount"));

        // 日期带时分秒时按时刻比较：晚于 08:30 的 XSCK-B 被排除
        assertEquals(asList("XSCK-A", "XSCK-E"),
                billNos(service.querySaloutbillByBizTime("2025-01-10 08:30:00", "ORG03")));
        // 按销售组织而非库存组织过滤
        assertEquals(emptyList(), billNos(service.querySaloutbillByBizTime("2025-01-01", "ORG01")));
    }

    @Test
    void byBizTimeRejectsMissingOrWrongArguments() {
        // A blank time gives 100001. A month of 13 or a slash-separated date gives 100002, so only
        // dash-separated real dates pass. A null organization gives 100004, and a number with no
        // organization behind it gives 100005.
        assertFails("mmc.100001", service.querySaloutbillByBizTime(" ", "ORG01"));
        assertFails("mmc.100002", service.querySaloutbillByBizTime("2025-13-01", "ORG01"));
        assertFails("mmc.100002", service.querySaloutbillByBizTime("2025/01/01", "ORG01"));
        assertFails("mmc.100004", service.querySaloutbillByBizTime("2025-01-01", null));
        assertFails("mmc.100005", service.querySaloutbillByBizTime("2025-01-01", "NOPE"));
    }

    @Test
    void byConfigDefaultsToAuditedStandardBillsOfThisMonth() {
        // 默认：已审核 + 单据类型 im_SalOutBill_STD_BT_S + 业务类型 210 + 审核日期在本月
        assertEquals(asList("XSCK-A", "XSCK-D"), billNos(service.querySaloutbillByConfig(null)));
        // A single string is accepted where a list is expected, and listing the other bill type as
        // well brings in XSCK-E.
        assertEquals(asList("XSCK-A", "XSCK-E"), billNos(service.querySaloutbillByConfig(
                "{\"filters\":{\"stockorgNumbers\":\"ORG01\",\"billtypeNumbers\":[\"im_SalOutBill_STD_BT_S\",\"im_SalOutBill_OTHER\"]}}")));
        // Business type 211 matches none of the fixture's bills.
        assertEquals(emptyList(), billNos(service.querySaloutbillByConfig(
                "{\"filters\":{\"biztypeNumbers\":[\"211\"]}}")));
    }

    @Test
    void byConfigAppliesDateRangeAndFieldConfig() {
        // Without dateField, the range runs over the default date column, which leaves only XSCK-B
        // for these ten January days.
        assertEquals(asList("XSCK-B"), billNos(service.querySaloutbillByConfig(
                "{\"dateRange\":{\"begin\":\"2025-01-01\",\"end\":\"2025-01-10\"}}")));
        // dateField=bizdate 改按业务时间 biztime 过滤：08:30 晚于 end 时刻
        assertEquals(emptyList(), billNos(service.querySaloutbillByConfig(
                "{\"fieldConfig\":{\"dateField\":\"bizdate\"},"
                        + "\"dateRange\":{\"begin\":\"2025-01-10\",\"end\":\"2025-01-10 08:00:00\"}}")));

        Map<String, Object> data = data(service.querySaloutbillByConfig(
                "{\"fieldConfig\":{\"amountField\":\"AMOUNT\",\"priceField\":\"price\",\"qtyField\":\"qty\",\"dateField\":\"bizdate\"},"
                        + "\"dateRange\":{\"begin\":\"2025-01-01\",\"end\":\"2025-01-31\"}}"));
        Map<String, Object> entry = entries(bill(data, 0)).get(0);
        // AMOUNT comes back as amount, so field names are lower-cased. price, qty and amount come
        // from the named columns, and deliveryDate shows biztime with its time of day.
        assertEquals(2.6, entry.get("amount"));
        assertEquals(0, entry.get("price"));
        assertEquals(1, entry.get("qty"));
        assertEquals("amount", entry.get("amountField"));
        assertEquals("2025-01-10 08:30:00", entry.get("deliveryDate"));
    }

    @Test
    void byConfigFiltersEntriesByMaterialAndTrackNumber() {
        Map<String, Object> data = data(service.querySaloutbillByConfig(
                "{\"filters\":{\"materialNames\":[\"螺母\",\"垫片\"],\"stockorgNumbers\":[\"ORG01\"]}}"));
        // Material filters work on entries, so only the one matching entry of the matching bill is
        // returned.
        assertEquals(1, data.get("totalCount"));
        assertEquals("MAT02", entries(bill(data, 0)).get(0).get("materialNumber"));
        assertEquals(1, entries(bill(data, 0)).size());
        assertEquals(asList("XSCK-A"), billNos(service.querySaloutbillByConfig(
                "{\"filters\":{\"materialGroupNumbers\":\"G01\"}}")));
        // 跟踪号按其编码过滤
        data = data(service.querySaloutbillByConfig("{\"filters\":{\"trackNumbers\":[\"T01\"]}}"));
        // The track number is matched by its number, and only the entry carrying it is kept.
        assertEquals(asList("XSCK-A"), billNos(data));
        assertEquals("T01", entries(bill(data, 0)).get(0).get("trackNumberNumber"));
        assertEquals(1, entries(bill(data, 0)).size());
    }

    @Test
    void byConfigFiltersOutOwnerOfTheGivenTypeAndFillsItsNumberAndName() {
        Map<String, Object> data = data(service.querySaloutbillByConfig(
                "{\"filters\":{\"outownerType\":\"bd_customer\",\"outownerNumbers\":[\"CUS01\"]}}"));
        // With both a type and a number given, the owner's number and name are read from that
        // type's entity, here a customer.
        assertEquals(1, data.get("totalCount"));
        List<Map<String, Object>> entries = entries(bill(data, 0));
        assertEquals(1, entries.size());
        assertEquals("CUS01", entries.get(0).get("outOwnerNumber"));
        assertEquals("甲客户", entries.get(0).get("outOwnerName"));

        // 名称与编码同时给出须同时满足；类型对应实体里没有匹配 → 无数据
        assertEquals(emptyList(), billNos(service.querySaloutbillByConfig(
                "{\"filters\":{\"outownerType\":\"bd_customer\",\"outownerNumbers\":\"CUS01\",\"outownerNames\":\"乙\"}}")));
        // 华南 names an organization owner, 华南工厂, not a customer, so limiting the type to
        // bd_customer finds nothing.
        assertEquals(emptyList(), billNos(service.querySaloutbillByConfig(
                "{\"filters\":{\"outownerType\":\"bd_customer\",\"outownerNames\":\"华南\"}}")));
    }

    @Test
    void byConfigScansOutOwnerTypesFromTheBillsWhenNoneIsGiven() {
        // The name filter matches part of a name, so 华南 finds 华南工厂.
        Map<String, Object> data = data(service.querySaloutbillByConfig(
                "{\"filters\":{\"outownerNames\":[\"华南\"]}}"));
        // 未给 type：从本月单据扫出 bd_customer / bos_org，按名称在两者中查 id
        assertEquals(asList("XSCK-A", "XSCK-D"), billNos(data));
        Map<String, Object> entry = entries(bill(data, 0)).get(0);
        // Only the entry whose owner matched is kept, here XSCK-A's MAT02 entry owned by
        // organization ORG02.
        assertEquals("MAT02", entry.get("materialNumber"));
        assertEquals("ORG02", entry.get("outOwnerNumber"));
        assertEquals("华南工厂", entry.get("outOwnerName"));
    }

    @Test
    void byConfigDumpSchemaModeListsTheNamedEntity() {
        Map<String, Object> schema = data(service.querySaloutbillByConfig(
                "{\"dumpSchema\":\"true\",\"entityNumber\":\"sm_salorder\",\"filters\":{\"stockorgNumbers\":\"ORG01\"}}"));
        // The string true is accepted for dumpSchema, and entityNumber chooses the entity to
        // describe.
        assertEquals("sm_salorder", schema.get("entityNumber"));
        // Without entityNumber, schema mode describes im_saloutbill.
        assertEquals("im_saloutbill", data(service.querySaloutbillByConfig("{\"dumpSchema\":true}")).get("entityNumber"));
    }

    @Test
    void byConfigRejectsBadConfig() {
        // Unparseable config gives 100010. qtyField deliqty, which the sales order query accepts,
        // gives 100011. A date in 01/01/2025 form, or a begin later than the end, gives 100012.
        assertFails("mmc.100010", service.querySaloutbillByConfig("{\"filters\":"));
        assertFails("mmc.100011", service.querySaloutbillByConfig("{\"fieldConfig\":{\"qtyField\":\"deliqty\"}}"));
        assertFails("mmc.100012", service.querySaloutbillByConfig("{\"dateRange\":{\"begin\":\"01/01/2025\"}}"));
        assertFails("mmc.100012", service.querySaloutbillByConfig(
                "{\"dateRange\":{\"begin\":\"2025-02-01\",\"end\":\"2025-01-31\"}}"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void dumpEntitySchemaGroupsEntryFieldsUnderTheirEntry() {
        // The entity number is trimmed first, and entityName is the entity's display name.
        Map<String, Object> schema = data(service.dumpEntitySchema(" im_saloutbill "));
        assertEquals("销售出库单", schema.get("entityName"));
        List<Map<String, String>> head = (List<Map<String, String>>) schema.get("head");
        assertEquals("billno", head.get(0).get("name"));
        assertEquals(true, head.stream().anyMatch(f -> "org".equals(f.get("name")) && "ReferenceField".equals(f.get("type"))));
        // head holds neither id nor the entry field priceandtax, which appears instead under its
        // entry.
        assertEquals(true, head.stream().noneMatch(f -> "id".equals(f.get("name")) || "priceandtax".equals(f.get("name"))));
        Map<String, List<Map<String, String>>> groups = (Map<String, List<Map<String, String>>>) schema.get("entries");
        // billentry is the only entry group for this entity.
        assertEquals(asList("billentry"), new java.util.ArrayList<>(groups.keySet()));
        assertEquals(true, groups.get("billentry").stream()
                .anyMatch(f -> "priceandtax".equals(f.get("name")) && "NumberField".equals(f.get("type"))));

        // An empty number gives 190001, and a number with no entity behind it gives 190002.
        assertFails("mmc.190001", service.dumpEntitySchema(""));
        assertFails("mmc.190002", service.dumpEntitySchema("no_such_entity"));
    }
}
