/*
 * Builds new mds_planprocess objects from plain maps and saves them as one batch, in two passes.
 * The first pass checks every record and returns a failure map at the first bad one, so nothing is
 * built or saved unless the whole batch passes. The second pass builds one object per record and
 * hands the array to a single save call. The returned ids are read from the objects that call
 * gives back. Both outcomes are small maps keyed by success, with either ids or message beside it.
 */
package kd.mmc.mds.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 计划处理（后台）数据微服务实现
 * <p>
 * 每条数据新建一个计划处理（后台）对象：表头字段按 key 赋值，detailentity 每个元素新增一行分录；
 * 全部校验通过后一次保存，任一条不合法则整批不保存。
 * </p>
 */
public class MdsDataServiceImpl implements IMdsDataService {

    /** 计划处理（后台）实体编码 */
    private static final String ENTITY_KEY = "mds_planprocess";

    /** 分录标识 */
    private static final String ENTRY_KEY = "detailentity";

    @Override
    public Map<String, Object> insertMdsDatas(List<Map<String, Object>> datas) {
        // 1. 先校验全部数据：须有表头字段，且 detailentity 为非空列表
        for (int i = 0; i < datas.size(); i++) {
            Map<String, Object> data = datas.get(i);
            // allMatch on an empty key set is true, so an empty map fails here as well as a map
            // whose only key is detailentity. The reported number is i + 1, so the second record
            // reads as 2.
            if (data == null || data.keySet().stream().allMatch(ENTRY_KEY::equals)) {
                return fail(String.format(ResManager.loadKDString("第%1$s条数据缺少表头字段。",
                        "MdsDataServiceImpl_1", "mmc-mds-mservice", new Object[0]), i + 1));
            }
            Object entries = data.get(ENTRY_KEY);
            // A missing or null detailentity also fails here, since instanceof is false for null.
            if (!(entries instanceof List) || ((List<?>) entries).isEmpty()) {
                return fail(String.format(ResManager.loadKDString("第%1$s条数据的分录 detailentity 不能为空。",
                        "MdsDataServiceImpl_2", "mmc-mds-mservice", new Object[0]), i + 1));
            }
        }

        // 2. 组装对象：表头字段 + 分录行
        DynamicObject[] objects = new DynamicObject[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY_KEY);
            for (Map.Entry<String, Object> field : datas.get(i).entrySet()) {
                // Header values are set exactly as given, with no conversion. The detailentity key
                // is skipped because its list becomes entry rows below.
                if (!ENTRY_KEY.equals(field.getKey())) {
                    object.set(field.getKey(), field.getValue());
                }
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(ENTRY_KEY);
            for (Object entry : (List<?>) datas.get(i).get(ENTRY_KEY)) {
                DynamicObject row = rows.addNew();
                for (Map.Entry<?, ?> field : ((Map<?, ?>) entry).entrySet()) {
                    // Entry maps are untyped, so each key is turned into a field name with
                    // String.valueOf.
                    row.set(String.valueOf(field.getKey()), field.getValue());
                }
            }
            objects[i] = object;
        }

        // 3. 一次保存，返回新数据的 id
        List<Object> ids = new ArrayList<>(objects.length);
        for (DynamicObject saved : SaveServiceHelper.save(objects)) {
            ids.add(saved.get("id"));
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("success", true);
        result.put("ids", ids);
        return result;
    }

    private Map<String, Object> fail(String message) {
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("success", false);
        result.put("message", message);
        return result;
    }
}
