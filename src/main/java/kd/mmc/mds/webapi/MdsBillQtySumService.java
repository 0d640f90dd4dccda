/*
 * Exposes a POST endpoint that totals entry amounts for one of two sales document types. The
 * entity code picks a builder, which turns the optional date and organization into a JSON config
 * and passes it to the matching query service. The JSON that service returns is parsed and its
 * "data" list of bills is walked. Each bill's "entries" list is summed on "amount", and the counts
 * and total go back as a JSON string together with the echoed inputs. Each failing step returns
 * early with its own error code, and a query result without data is passed through unchanged.
 */
package kd.mmc.mds.webapi;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 单据分录金额汇总接口
 * <p>
 * 通过单据编码、业务日期、组织三个条件组装成单据查询，
 * 统计符合条件的单据以及其子分录，返回总金额。
 * 仅支持销售出库单和销售订单，金额取分录的 amount 字段。
 * </p>
 */
@ApiController(desc = "单据分录金额汇总接口", value = "mds")
public class MdsBillQtySumService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only these two entity codes are accepted; any other trimmed value ends in error mmc.100102.
     */
    private static final String ENTITY_SALOUTBILL = "im_saloutbill";
    private static final String ENTITY_SALEORDER = "sm_salorder";

    /**
     * 单据分录金额汇总服务
     *
     * @param billEntity 单据编码：im_saloutbill(销售出库单) 或 sm_salorder(销售订单)
     * @param bizDate    业务日期，格式 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss；为空时默认本月
     * @param orgNumber  组织编码；为空时查询所有组织
     * @return 返回汇总结果（billCount:单据数量, entryCount:分录数量, totalAmount:总金额）
     */
    @ApiPostMapping("sumBillQty")
    public CustomApiResult<String> sumBillQty(@ApiParam("单据编码：im_saloutbill(销售出库单) 或 sm_salorder(销售订单)") String billEntity,
                                              @ApiParam("业务日期，格式 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss；为空时默认本月") String bizDate,
                                              @ApiParam("组织编码；为空时查询所有组织") String orgNumber) {
        
        // 验证单据编码
        if (billEntity == null || billEntity.trim().isEmpty()) {
            String msg = ResManager.loadKDString("传入的单据编码不能为空。",
                    "MdsBillQtySumService_1", "mmc-mds-webapi", new Object[0]);
            return CustomApiResult.fail("mmc.100101", msg);
        }

        // Trimming before comparison lets " sm_salorder " match, and the trimmed value is what
        // gets echoed back as billEntity.
        String entity = billEntity.trim();

        // 根据单据类型调用对应的查询服务
        CustomApiResult<String> queryResult;
        if (ENTITY_SALOUTBILL.equals(entity)) {
            // 调用销售出库单查询服务，传入业务日期和组织参数
            queryResult = buildSaloutbillQuery(bizDate, orgNumber);
        } else if (ENTITY_SALEORDER.equals(entity)) {
            // 调用销售订单查询服务，传入业务日期和组织参数
            queryResult = buildSaleorderQuery(bizDate, orgNumber);
        } else {
            String msg = String.format(ResManager.loadKDString(
                    "不支持的单据编码(%1$s)，仅支持 im_saloutbill / sm_salorder。",
                    "MdsBillQtySumService_2", "mmc-mds-webapi", new Object[0]), entity);
            return CustomApiResult.fail("mmc.100102", msg);
        }

        // Guards against a query service returning null, which would otherwise fail at getData
        // below.
        if (queryResult == null) {
            String msg = ResManager.loadKDString("查询服务返回结果为空。",
                    "MdsBillQtySumService_4", "mmc-mds-webapi", new Object[0]);
            return CustomApiResult.fail("mmc.100104", msg);
        }

        String json = queryResult.getData();
        // A missing or empty payload is treated as the query's own failure, so its result, code
        // and message included, is returned as is rather than wrapped.
        if (json == null || json.isEmpty()) {
            // 查询失败，直接返回
            return queryResult;
        }

        // 解析查询结果
        Map<String, Object> queryMap;
        try {
            // The payload is read as an untyped map; the parser's message becomes part of the
            // mmc.100103 failure text.
            queryMap = SerializationUtils.fromJsonString(json, Map.class);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("解析查询结果失败：%1$s",
                    "MdsBillQtySumService_3", "mmc-mds-webapi", new Object[0]), e.getMessage());
            return CustomApiResult.fail("mmc.100103", msg);
        }

        Object dataObj = queryMap.get("data");
        // When "data" is absent or not a list, the call still succeeds, with zero counts, instead
        // of failing.
        if (!(dataObj instanceof List)) {
            // 没有data字段，返回空结果
            return buildEmptyResult(entity, bizDate, orgNumber);
        }

        // 统计单据数量和分录数量
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> billList = (List<Map<String, Object>>) dataObj;
        // billCount counts every element of the list, including bills whose entries are missing
        // and so add no entries or amount.
        int billCount = billList.size();
        int entryCount = 0;
        BigDecimal totalAmount = BigDecimal.ZERO;

        // 遍历所有单据，累加分录金额
        for (Map<String, Object> bill : billList) {
            Object entriesObj = bill.get("entries");
            // Bills without an entries list are skipped for the sums but stay in billCount.
            if (!(entriesObj instanceof List)) {
                continue;
            }
            
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entries = (List<Map<String, Object>>) entriesObj;
            
            for (Map<String, Object> entry : entries) {
                // 累加分录的 amount 字段
                BigDecimal amount = toBigDecimal(entry.get("amount"));
                totalAmount = totalAmount.add(amount);
                entryCount++;
            }
        }

        // 构建返回结果
        Map<String, Object> resultMap = new LinkedHashMap<>(8);
        resultMap.put("billEntity", entity);
        resultMap.put("bizDate", bizDate);
        resultMap.put("orgNumber", orgNumber);
        resultMap.put("billCount", billCount);
        resultMap.put("entryCount", entryCount);
        resultMap.put("totalAmount", totalAmount);

        String resJson = SerializationUtils.toJsonString(resultMap);
        return CustomApiResult.success(resJson);
    }

    /**
     * 将对象转换为BigDecimal
     */
    private BigDecimal toBigDecimal(Object obj) {
        // Maps null, and any text BigDecimal cannot parse, to zero, so one bad value never aborts
        // the sum.
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            // Numbers go through their string form, so a Double 0.1 becomes exactly 0.1 rather
            // than its binary expansion.
            return new BigDecimal(obj.toString());
        }
        try {
            return new BigDecimal(obj.toString());
        } catch (Exception ignore) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 构建销售出库单查询配置（调用销售出库单查询服务）
     * 传入业务日期和组织参数
     */
    private CustomApiResult<String> buildSaloutbillQuery(String bizDate, String orgNumber) {
        // The config only gets keys for the filters given; with neither date nor organization it
        // serializes as an empty object.
        Map<String, Object> config = new HashMap<>(4);
        
        // 业务日期过滤（如果指定）
        if (bizDate != null && !bizDate.trim().isEmpty()) {
            Map<String, Object> dateRange = new HashMap<>(2);
            // Only a "begin" bound is set from the trimmed date string; no end bound is added
            // here.
            dateRange.put("begin", bizDate.trim());
            config.put("dateRange", dateRange);
        }

        // 组织过滤（如果指定）
        if (orgNumber != null && !orgNumber.trim().isEmpty()) {
            Map<String, Object> filters = new HashMap<>(2);
            List<String> orgList = new ArrayList<>(1);
            orgList.add(orgNumber.trim());
            // Sales outbound bills are filtered by stock organization numbers, passed as a
            // one-element list.
            filters.put("stockorgNumbers", orgList);
            config.put("filters", filters);
        }

        String configJson = SerializationUtils.toJsonString(config);
        // A fresh query service is created per call, and its result is returned directly for the
        // caller to unpack.
        MdsQuerySaloutbillService service = new MdsQuerySaloutbillService();
        return service.querySaloutbillByConfig(configJson);
    }

    /**
     * 构建销售订单查询配置（调用销售订单查询服务）
     * 传入业务日期和组织参数
     */
    private CustomApiResult<String> buildSaleorderQuery(String bizDate, String orgNumber) {
        Map<String, Object> config = new HashMap<>(4);
        
        // 业务日期过滤（如果指定）
        if (bizDate != null && !bizDate.trim().isEmpty()) {
            Map<String, Object> dateRange = new HashMap<>(2);
            dateRange.put("begin", bizDate.trim());
            config.put("dateRange", dateRange);
        }

        // 组织过滤（如果指定）
        if (orgNumber != null && !orgNumber.trim().isEmpty()) {
            Map<String, Object> filters = new HashMap<>(2);
            List<String> orgList = new ArrayList<>(1);
            orgList.add(orgNumber.trim());
            // Sales orders filter on sale organization numbers, unlike the stock organization key
            // used for outbound bills.
            filters.put("saleorgNumbers", orgList);
            config.put("filters", filters);
        }

        String configJson = SerializationUtils.toJsonString(config);
        MdsQuerySaleorderService service = new MdsQuerySaleorderService();
        return service.querySaleorderByConfig(configJson);
    }

    /**
     * 构建空结果
     */
    private CustomApiResult<String> buildEmptyResult(String entity, String bizDate, String orgNumber) {
        // Mirrors the success payload's key order and fields so that callers see the same shape,
        // with zero counts.
        Map<String, Object> resultMap = new LinkedHashMap<>(8);
        resultMap.put("billEntity", entity);
        resultMap.put("bizDate", bizDate);
        resultMap.put("orgNumber", orgNumber);
        resultMap.put("billCount", 0);
        resultMap.put("entryCount", 0);
        resultMap.put("totalAmount", BigDecimal.ZERO);

        String resJson = SerializationUtils.toJsonString(resultMap);
        return CustomApiResult.success(resJson);
    }
}
