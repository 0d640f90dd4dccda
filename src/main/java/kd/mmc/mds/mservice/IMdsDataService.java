package kd.mmc.mds.mservice;

import java.util.List;
import java.util.Map;

/**
 * 计划处理（后台）数据微服务
 * <p>
 * 由 MdsInsertMdsDataService 经 DispatchServiceHelper 按 mmc / mds / IMdsDataService 调用。
 * </p>
 */
public interface IMdsDataService {

    /**
     * 批量新增计划处理（后台）数据
     *
     * @param datas 数据集合，每个 Map 包含表头字段和 detailentity 分录列表
     * @return 成功：{"success": true, "ids": [...]}；失败：{"success": false, "message": "..."}
     */
    Map<String, Object> insertMdsDatas(List<Map<String, Object>> datas);
}
