/*
 * Exposes a POST endpoint that parses a JSON array of records and passes it as the single argument
 * to the insertMdsDatas method of IMdsDataService, dispatched by app and service unit. The
 * service's returned map is serialized back to JSON. Its "success" flag decides whether that JSON
 * is sent as a success or as failure mmc.100204. Blank input, unparseable JSON and an empty list
 * each fail early with their own codes, before any dispatch.
 */
package kd.mmc.mds.webapi;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 批量新增计划处理（后台）数据接口
 */
@ApiController(desc = "批量新增计划处理（后台）数据接口", value = "mds")
public class MdsInsertMdsDataService implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(MdsInsertMdsDataService.class);

    /**
     * The dispatch call locates the target method by these four strings taken together.
     */
    private static final String APP_ID = "mmc";
    private static final String SERVICE_UNIT = "mds";
    private static final String SERVICE_INTERFACE = "IMdsDataService";
    private static final String SERVICE_METHOD = "insertMdsDatas";

    /**
     * 批量新增计划处理（后台）数据
     *
     * @param datasJson 数据集合JSON，格式为List<Map>，每个Map包含表头字段和detailentity分录列表
     * @return 操作结果
     */
    @ApiPostMapping("insertMdsDatas")
    public CustomApiResult<String> insertMdsDatas(@ApiParam("数据集合JSON，格式为List<Map>，每个Map包含表头字段和detailentity分录列表") String datasJson) {
        // 验证数据集合是否为空
        if (datasJson == null || datasJson.trim().isEmpty()) {
            String msg = ResManager.loadKDString("传入的数据不能为空。",
                    "MdsInsertMdsDataService_1", "mmc-mds-webapi", new Object[0]);
            return CustomApiResult.fail("mmc.100201", msg);
        }

        // 解析JSON
        List<Map<String, Object>> datas;
        try {
            // Records are parsed as raw maps without checking the header fields or detailentity
            // entries; that is left to the called service.
            datas = SerializationUtils.fromJsonString(datasJson, List.class);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("解析JSON失败：%1$s",
                    "MdsInsertMdsDataService_2", "mmc-mds-webapi", new Object[0]), e.getMessage());
            log.error(msg, e);
            return CustomApiResult.fail("mmc.100202", msg);
        }

        // A JSON null or [] parses but still fails here, so the service is never called with
        // nothing to insert.
        if (datas == null || datas.isEmpty()) {
            String msg = ResManager.loadKDString("数据集合不能为空。",
                    "MdsInsertMdsDataService_3", "mmc-mds-webapi", new Object[0]);
            return CustomApiResult.fail("mmc.100203", msg);
        }

        try {
            // 调用核心业务方法
            @SuppressWarnings("unchecked")
            Map<String, Object> serviceResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    APP_ID, SERVICE_UNIT, SERVICE_INTERFACE, SERVICE_METHOD, new Object[] { datas });

            // 转换结果为JSON字符串
            String resJson = SerializationUtils.toJsonString(serviceResult);

            // 判断是否成功
            Boolean success = (Boolean) serviceResult.get("success");
            if (success != null && success) {
                return CustomApiResult.success(resJson);
            } else {
                return CustomApiResult.fail("mmc.100204", resJson);
            }

        } catch (Exception e) {
            log.error("调用批量新增计划处理（后台）数据微服务失败", e);
            String msg = String.format(ResManager.loadKDString("批量新增失败：%1$s",
                    "MdsInsertMdsDataService_4", "mmc-mds-webapi", new Object[0]), e.getMessage());
            return CustomApiResult.fail("mmc.100204", msg);
        }
    }
}
