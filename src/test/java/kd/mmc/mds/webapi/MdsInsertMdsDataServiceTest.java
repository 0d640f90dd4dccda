/*
 * Drives insertMdsDatas with raw JSON text and checks both the stored mds_planprocess rows and the
 * returned result. Records must be saved with their entries, and ids must come back in record
 * order. Each kind of malformed or empty input gets its own error code, and one bad record keeps
 * the whole batch from being saved.
 */
package kd.mmc.mds.webapi;

import static java.util.Arrays.asList;
import static kd.mmc.mds.webapi.StoreFixture.assertFails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MdsInsertMdsDataServiceTest {

    private final MdsInsertMdsDataService service = new MdsInsertMdsDataService();

    @BeforeEach
    void loadStore() {
        StoreFixture.load();
    }

    /**
     * The query gives one row per entry, sorted by qty descending. For the saved data that is 7.5,
     * 5, 1, so row 0 is JH-1's MAT02 entry and row 2 is JH-2's only entry.
     */
    private static DynamicObjectCollection savedEntries() {
        return QueryServiceHelper.query("mds_planprocess", "id,billno,plandate,detailentity.material,detailentity.qty",
                new QFilter[0], "detailentity.qty desc");
    }

    @Test
    @SuppressWarnings("unchecked")
    void savesEachRecordWithItsEntries() {
        CustomApiResult<String> result = service.insertMdsDatas("[{\"billno\":\"JH-1\",\"plandate\":\"2026-12-01\","
                + "\"detailentity\":[{\"material\":\"MAT01\",\"qty\":5},{\"material\":\"MAT02\",\"qty\":7.5}]},"
                + "{\"billno\":\"JH-2\",\"detailentity\":[{\"material\":\"MAT03\",\"qty\":1}]}]");

        assertTrue(result.getStatus(), result.getMessage());
        List<Object> ids = (List<Object>) SerializationUtils.fromJsonString(result.getData(), Map.class).get("ids");
        assertEquals(2, ids.size());
        DynamicObjectCollection rows = savedEntries();
        assertEquals(3, rows.size());
        DynamicObject first = rows.get(0);
        assertEquals("JH-1", first.getString("billno"));
        assertEquals("MAT02", first.getString("detailentity.material"));
        // compareTo ignores scale, so 7.5 and 7.50 compare equal.
        assertEquals(0, first.getBigDecimal("detailentity.qty").compareTo(new java.math.BigDecimal("7.5")));
        assertEquals(((Number) ids.get(0)).longValue(), first.getLong("id"));
        // getDate returns null for anything that is not a Date, so this passes only if the
        // plandate text was stored as a date.
        assertTrue(first.getDate("plandate") != null);
        assertEquals("JH-2", rows.get(2).getString("billno"));
        assertEquals(((Number) ids.get(1)).longValue(), rows.get(2).getLong("id"));
    }

    @Test
    void rejectsEmptyOrUnreadableInput() {
        // Blank text gives 100201, text that is not a JSON array gives 100202, and an empty array
        // or the null literal gives 100203.
        assertFails("mmc.100201", service.insertMdsDatas(" "));
        assertFails("mmc.100202", service.insertMdsDatas("[{\"billno\":"));
        assertFails("mmc.100202", service.insertMdsDatas("{\"billno\":\"JH-1\"}"));
        assertFails("mmc.100203", service.insertMdsDatas("[]"));
        assertFails("mmc.100203", service.insertMdsDatas("null"));
    }

    @Test
    void failsTheWholeBatchWhenARecordLacksHeaderOrEntries() {
        String valid = "{\"billno\":\"JH-1\",\"detailentity\":[{\"qty\":1}]}";
        for (String invalid : asList("{\"billno\":\"JH-2\"}", "{\"billno\":\"JH-2\",\"detailentity\":[]}",
                "{\"detailentity\":[{\"qty\":1}]}")) {
            CustomApiResult<String> result = service.insertMdsDatas("[" + valid + "," + invalid + "]");
            assertEquals("mmc.100204", result.getErrorCode());
            // The failure message is itself JSON with success and message keys. The record number
            // 2 matches the invalid record's place after the valid one.
            Map<?, ?> answer = SerializationUtils.fromJsonString(result.getMessage(), Map.class);
            assertEquals(false, answer.get("success"));
            assertTrue(answer.get("message").toString().contains("第2条"), answer.get("message").toString());
        }
        // Every batch had a valid first record, yet nothing was stored.
        assertEquals(0, savedEntries().size());
    }
}
