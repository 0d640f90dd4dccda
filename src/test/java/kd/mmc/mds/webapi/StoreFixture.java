/*
 * Loads the shared test data before each test and turns service results into parsed maps or error
 * checks. Every test therefore starts from the same freshly loaded store.
 */
package kd.mmc.mds.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.result.CustomApiResult;
import stubs.EntityStore;

/** 测试夹具：把 store.json 装入内存实体库（TODAY 换成今天，落在本月默认区间内），并解析接口返回。 */
final class StoreFixture {

    private StoreFixture() {
    }

    static void load() {
        try (InputStream in = StoreFixture.class.getResourceAsStream("/store.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            // The \A delimiter makes next() return the whole file as one token, which is loaded
            // after each TODAY is replaced with today's ISO date.
            EntityStore.load(scanner.next().replace("TODAY", LocalDate.now().toString()));
        } catch (java.io.IOException e) {
            // Closing the stream can throw IOException, so it is rethrown unchecked and callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** 成功返回的 data（JSON）解析为 Map */
    @SuppressWarnings("unchecked")
    static Map<String, Object> data(CustomApiResult<String> result) {
        // Status is asserted before parsing, and the error code and message are built only when
        // the assert fails.
        assertTrue(result.getStatus(), () -> result.getErrorCode() + " " + result.getMessage());
        return SerializationUtils.fromJsonString(result.getData(), Map.class);
    }

    /** 成功返回中 data 列表里各单据的 billno */
    static List<Object> billNos(CustomApiResult<String> result) {
        return billNos(data(result));
    }

    /** 已解析的返回中 data 列表里各单据的 billno */
    @SuppressWarnings("unchecked")
    static List<Object> billNos(Map<String, Object> data) {
        List<Object> numbers = new ArrayList<>();
        // billno values keep the order of the data list, so equality with a list also checks
        // ordering.
        for (Map<String, Object> bill : (List<Map<String, Object>>) data.get("data")) {
            numbers.add(bill.get("billno"));
        }
        return numbers;
    }

    /** 失败返回的错误码 */
    static void assertFails(String errorCode, CustomApiResult<String> result) {
        assertEquals(errorCode, result.getErrorCode(), result.getMessage());
        // A failure must also carry no data.
        assertTrue(!result.getStatus() && result.getData() == null);
    }
}
