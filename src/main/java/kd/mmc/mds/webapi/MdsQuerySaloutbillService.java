/*
 * Serves three open-API POST endpoints over the sales outbound bill entity: a fixed query by
 * business time and sales organisation, a query driven by a JSON config, and a dump of any
 * entity's field list. Both query endpoints build a list of QFilter conditions and run one
 * QueryServiceHelper.query with the select list from FieldConfig. assembleResult then folds the
 * flat rows into one header map per bill id, each with an entries list, and buildSuccess
 * serialises that to a JSON string. The configured query also runs lookups on other entities to
 * turn names or numbers into ids before the main query, and fills in owner and keeper numbers and
 * names afterwards. Failures come back as CustomApiResult.fail with an mmc code, and every call
 * builds its own maps and FieldConfig, with no instance state shared between calls.
 */
package kd.mmc.mds.webapi;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售出库单查询接口（mds）
 *
 * <ul>
 *   <li>querySaloutbillByBizTime：按业务日期、组织编码查询已审核(C)的销售出库单</li>
 *   <li>querySaloutbillByConfig：按 JSON 配置（字段口径 / 日期范围 / 筛选条件）查询</li>
 *   <li>dumpEntitySchema：返回实体字段清单</li>
 * </ul>
 */
@ApiController(desc = "销售出库单查询接口", value = "mds")
public class MdsQuerySaloutbillService implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 销售出库单实体编码 */
    private static final String ENTITY_KEY = "im_saloutbill";

    /** 单据状态-已审核 */
    private static final String BILLSTATUS_AUDITED = "C";

    /** 作废状态默认值：A-正常（固定返回） */
    private static final String CANCELSTATUS_NORMAL = "A";

    /** 日期解析 */
    private static final String DATE_PATTERN_FULL = "yyyy-MM-dd HH:mm:ss";
    /**
     * Both parseInputDate and parseEndOfDay use this pattern only as a fallback, after the full
     * date-time pattern has failed to parse the text.
     */
    private static final String DATE_PATTERN_DATE = "yyyy-MM-dd";

    /** 默认单据类型 */
    private static final String DEFAULT_BILLTYPE_NUMBER = "im_SalOutBill_STD_BT_S";

    /** 默认业务类型 */
    private static final String DEFAULT_BIZTYPE_NUMBER = "210";


    /** 金额字段：取 curamount */
    private static final String AMOUNT_LOCALCUR = "localcuramount";
    /** 金额字段：amount */
    private static final String AMOUNT_AMOUNT = "amount";
    /** 金额字段：curamount */
    private static final String AMOUNT_CURAMOUNT = "curamount";
    /** 金额字段：amountandtax */
    private static final String AMOUNT_AMOUNT_TAX = "amountandtax";
    /** 金额字段：curamountandtax */
    private static final String AMOUNT_CURAMOUNT_TAX = "curamountandtax";
    /** 金额字段：单价 * 数量（按 priceField 与 qtyField 计算） */
    private static final String AMOUNT_PRICE_QTY = "priceMultiplyQty";
    /**
     * The price option names are request tokens, not column names: readPrice maps price to
     * billentry.price, taxprice to billentry.priceandtax, and the two actual options to
     * billentry.actualprice and billentry.actualtaxprice.
     */
    private static final String PRICE_PRICE = "price";

    /** 单价字段：含税单价（priceandtax） */
    private static final String PRICE_TAXPRICE = "taxprice";

    /** 单价字段：实际单价（actualprice） */
    private static final String PRICE_ACTUAL = "actualprice";

    /** 单价字段：实际含税单价（actualtaxprice） */
    private static final String PRICE_ACTUAL_TAX = "actualtaxprice";

    /** 数量字段：单据数量（qty） */
    private static final String QTY_QTY = "qty";

    /** 数量字段：基本单位数量（baseqty） */
    private static final String QTY_BASEQTY = "baseqty";
    /** 数量字段：基本单位数量-已退（baseqty - returnbaseqty） */
    private static final String QTY_BASEQTY_RETURNED = "baseqtyMinusReturned";
    /** 数量字段：单据数量-已退（qty - returnqty） */
    private static final String QTY_QTY_RETURNED = "qtyMinusReturned";

    /** 日期字段：审核日期（auditdate） */
    private static final String DATE_AUDITDATE = "auditdate";

    /** 日期字段：业务日期（biztime） */
    private static final String DATE_BIZDATE = "bizdate";

    // ---- 默认配置 ----
    private static final String DEFAULT_AMOUNT_FIELD = AMOUNT_PRICE_QTY;
    /**
     * These defaults seed every new FieldConfig, and pickOption returns them when a fieldConfig
     * key is absent or blank. querySaloutbillByBizTime always uses an unconfigured FieldConfig, so
     * changing any of them also changes that endpoint's output.
     */
    private static final String DEFAULT_PRICE_FIELD = PRICE_TAXPRICE;
    /**
     * With this default the quantity is baseqty minus returnbaseqty, so baseqty 10 and
     * returnbaseqty 3 give 7. The default amount option then multiplies that 7 by the
     * tax-inclusive unit price.
     */
    private static final String DEFAULT_QTY_FIELD = QTY_BASEQTY_RETURNED;
    /**
     * With this default the configured query filters and sorts on the header auditdate, unless the
     * request sets dateField to bizdate.
     */
    private static final String DEFAULT_DATE_FIELD = DATE_AUDITDATE;



    // ================== 对外接口 ==================

    /**
     * 查询销售出库单
     *
     * @param bizDate     业务日期，格式 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss
     * @param orgNumber   组织编码
     * @return 查询成功返回销售出库单数据列表；参数为空或不合法返回具体错误码 + 错误信息
     */
    @ApiPostMapping("querySaloutbillByBizTime")
    public CustomApiResult<String> querySaloutbillByBizTime(
            @ApiParam("业务日期，格式 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss，查询业务日期大于该日期的已审核销售出库单") String bizDate,
            @ApiParam("销售组织编码") String orgNumber) {

        // 1. 入参非空校验
        if (bizDate == null || bizDate.trim().isEmpty()) {
            // Checks run in a fixed order: bizDate present, bizDate parseable, then orgNumber
            // present. A request missing both values therefore reports only the date error,
            // mmc.100001.
            String msg = ResManager.loadKDString(
                    "传入的业务日期不能为空。",
                    "MdsQuerySaloutbillService_1",
                    "mmc-mds-webapi");
            return CustomApiResult.fail("mmc.100001", msg);
        }
        // parseInputDate tries the full date-time pattern first and then the date-only pattern,
        // which gives midnight of that day. The filter below uses a strict greater-than, so for a
        // date-only input bills stamped exactly at that midnight are left out, while later times
        // on the same day are included.
        Date inputDate = parseInputDate(bizDate.trim());
        if (inputDate == null) {
            // The message echoes the caller's untrimmed bizDate text, not the trimmed value that
            // was parsed.
            String msg = String.format(
                    ResManager.loadKDString(
                            "传入的业务日期(%1$s)格式不正确，请使用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss 格式。",
                            "MdsQuerySaloutbillService_2",
                            "mmc-mds-webapi"),
                    bizDate);
            return CustomApiResult.fail("mmc.100002", msg);
        }
        // The organisation is checked only after the date, so an unparseable date wins over a
        // blank organisation code.
        if (orgNumber == null || orgNumber.trim().isEmpty()) {
            String msg = ResManager.loadKDString(
                    "传入的销售组织编码不能为空。",
                    "MdsQuerySaloutbillService_4",
                    "mmc-mds-webapi");
            return CustomApiResult.fail("mmc.100004", msg);
        }
        // 2. 根据组织编码反查组织ID（匹配 bos_org.number）
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_org",
                "id",
                new QFilter[]{new QFilter("number", "=", orgNumber.trim())});
        // The lookup matches bos_org.number exactly against the trimmed code and loads only the id
        // field. A null result means no organisation has that number, and the call ends with
        // mmc.100005.
        if (org == null) {
            String msg = String.format(
                    ResManager.loadKDString(
                            "传入的销售组织编码(%1$s)在系统中找不到对应的组织信息。",
                            "MdsQuerySaloutbillService_5",
                            "mmc-mds-webapi"),
                    orgNumber);
            return CustomApiResult.fail("mmc.100005", msg);
        }
        // This id is matched against bizorg, the sales organisation, not org, which assembleResult
        // reports as the stock organisation.
        long orgId = org.getLong("id");

        // 3. 构建过滤条件：业务日期 > 传入日期，单据状态 = 已审核，销售组织(bizorg) = 传入组织
        QFilter[] filters = new QFilter[]{
                new QFilter("biztime", ">", inputDate),
                new QFilter("billstatus", "=", BILLSTATUS_AUDITED),
                new QFilter("bizorg", "=", orgId)
        };

        // 4. 默认配置：金额=priceMultiplyQty(price*qty)，单价=taxprice，数量=baseqtyMinusReturned，日期=auditdate
        FieldConfig defaultCfg = new FieldConfig();

        // Any exception from the query, including one caused by a bad field in the select list,
        // becomes mmc.100003 with the exception message.
        DynamicObjectCollection coll;
        try {
            // Sorting on biztime ascending matters downstream: assembleResult keeps bills in the
            // order their first row appears, so the output lists bills by ascending business time.
            coll = QueryServiceHelper.query(ENTITY_KEY, defaultCfg.buildSelectFields(), filters, "biztime asc");
        } catch (Exception e) {
            String msg = String.format(
                    ResManager.loadKDString(
                            "查询销售出库单失败：%1$s",
                            "MdsQuerySaloutbillService_3",
                            "mmc-mds-webapi"),
                    e.getMessage());
            return CustomApiResult.fail("mmc.100003", msg);
        }

        // This path adds no bill type or business type filter, and it does not call
        // resolveItemClassNames. Its entries carry outOwner and outKeeper ids and types but no
        // outOwnerNumber, outOwnerName, outKeeperNumber or outKeeperName keys.
        return buildSuccess(assembleResult(coll, defaultCfg));
    }

    /**
     * 返回指定实体的字段清单（按单据头/分录分组）。
     *
     * <ul>
     *   <li>入参：实体编码，如 im_saloutbill / sm_salorder</li>
     *   <li>返回：{"entityNumber":"...","entityName":"...","head":[{"name":"...","type":"..."},...],"entries":{...}}</li>
     * </ul>
     */
    static CustomApiResult<String> buildSchemaResult(String entityNumber) {
        // The method is static and package-private so that dumpEntitySchema and the dumpSchema
        // mode of querySaloutbillByConfig share the same validation and output. A null or blank
        // entity number is rejected here with mmc.190001.
        if (entityNumber == null || entityNumber.trim().isEmpty()) {
            return CustomApiResult.fail("mmc.190001", ResManager.loadKDString(
                    "实体编码不能为空。",
                    "MdsQuerySaloutbillService_dump_1",
                    "mmc-mds-webapi"));
        }
        // The trimmed value is used both for the metadata lookup and as the entityNumber echoed in
        // the result.
        String entity = entityNumber.trim();
        MainEntityType mainType;
        try {
            // Any exception while loading metadata, such as one for an unknown entity number, is
            // caught and returned as mmc.190002 with the entity and the exception message.
            mainType = EntityMetadataCache.getDataEntityType(entity);
        } catch (Exception ex) {
            String msg = String.format(
                    ResManager.loadKDString(
                            "加载实体(%1$s)元数据失败：%2$s",
                            "MdsQuerySaloutbillService_dump_2",
                            "mmc-mds-webapi"),
                    entity, ex.getMessage());
            return CustomApiResult.fail("mmc.190002", msg);
        }

        // LinkedHashMap keeps the JSON keys in insertion order: entityNumber, entityName, head,
        // then entries.
        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put("entityNumber", entity);
        // String.valueOf turns the display-name object into its text form, and a null display name
        // becomes the text null instead of causing an exception.
        result.put("entityName", String.valueOf(mainType.getDisplayName()));

        List<Map<String, String>> head = new ArrayList<>();
        Map<String, List<Map<String, String>>> entryGroups = new LinkedHashMap<>();

        // getAllFields is walked as one flat map. Each property is classed by its parent: a parent
        // that is an EntryType puts it under that entry's name, and any other parent puts it in
        // head.
        Map<String, IDataEntityProperty> fields = mainType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> e : fields.entrySet()) {
            IDataEntityProperty prop = e.getValue();
            Map<String, String> item = new LinkedHashMap<>(2);
            item.put("name", prop.getName());
            // The type reported is the simple class name of the property implementation, not a
            // database or Java value type.
            item.put("type", prop.getClass().getSimpleName());
            if (prop.getParent() instanceof EntryType) {
                String entryKey = ((EntryType) prop.getParent()).getName();
                // The first field seen for an entry creates its list, so entry groups and the
                // fields within them keep the order of getAllFields.
                entryGroups.computeIfAbsent(entryKey, k -> new ArrayList<>()).add(item);
            } else {
                head.add(item);
            }
        }
        result.put("head", head);
        result.put("entries", entryGroups);

        // The success payload is the result map serialised to a JSON string, matching the String
        // type parameter of CustomApiResult.
        return CustomApiResult.success(SerializationUtils.toJsonString(result));
    }

    /** 对外接口：实体字段清单（委托给 buildSchemaResult） */
    @ApiPostMapping("dumpEntitySchema")
    public CustomApiResult<String> dumpEntitySchema(
            @ApiParam("实体编码，如 im_saloutbill / sm_salorder") String entityNumber) {
        // Adds no checks of its own, so blank input and metadata errors get the mmc.190001 and
        // mmc.190002 codes from buildSchemaResult.
        return buildSchemaResult(entityNumber);
    }

    // ================== 通用查询接口 ==================

    /**
     * 按 JSON 配置查询已审核的销售出库单。
     *
     * <pre>
     * config JSON 结构（全部字段可选）：
     * {
     *   "dumpSchema": true,                             // 为 true 时只返回实体字段清单，不执行查询
     *   "entityNumber": "im_saloutbill",               // dumpSchema 模式下的实体编码（默认 im_saloutbill）
     *   "fieldConfig": { ... },                         // 金额/单价/数量/日期口径，见 FieldConfig
     *   "dateRange": {                                  // 日期范围（默认：当月1日 00:00:00 → 当月最后一天 23:59:59.999）
     *     "begin": "yyyy-MM-dd",
     *     "end":   "yyyy-MM-dd"
     *   },
     *   "filters":  { ... }                             // 业务筛选，值可为单值或数组
     * }
     * filters 支持的 key：
     *   billtypeNumbers                 单据类型编码 IN（默认 im_SalOutBill_STD_BT_S）
     *   biztypeNumbers                  业务类型编码 IN（默认 210）
     *   stockorgNumbers                 库存组织(org)
     *   saleorgNumbers                  销售组织(bizorg)
     *   customerNumbers                 客户
     *   materialGroupNumbers            物料分组
     *   materialNumbers / materialNames 物料（编码 IN / 名称 like）
     *   ownerNumbers                    货主
     *   keeperNumbers                   保管者
     *   outInvTypeNumbers / outInvTypeNames  出库库存类型（编码 IN / 名称 like）
     *   outkeeperType / outkeeperNames / outkeeperNumbers  出库保管者(动态基础资料)
     *   outownerType / outownerNames / outownerNumbers      出库货主(动态基础资料)
     *   trackNumbers                    跟踪号
     *   projectNos / projectNames       项目（编码 IN / 名称 like）
     *   srcBillNumbers                  源单编号
     *   kitProductTypes                 套件产品类型
     * </pre>
     *
     * @param configJson 查询配置 JSON（含日期范围/字段/筛选），全部字段可选
     * @return 查询成功返回数据列表；非法 JSON 返回错误码
     */
    @ApiPostMapping("querySaloutbillByConfig")
    public CustomApiResult<String> querySaloutbillByConfig(
            @ApiParam("查询配置 JSON，包含 fieldConfig / dateRange / filters，详见接口文档") String configJson) {

        Map<String, Object> configMap;
        try {
            // A null or blank configJson is treated as an empty object, so every default applies:
            // the current month, audited bills, the default bill type and the default business
            // type. A parse exception becomes mmc.100010.
            configMap = (configJson == null || configJson.trim().isEmpty())
                    ? new HashMap<>()
                    : (Map<String, Object>) SerializationUtils.fromJsonString(configJson, Map.class);
            // A null parse result is also replaced with an empty map, so the code below can call
            // get without null checks.
            if (configMap == null) configMap = new HashMap<>();
        } catch (Exception e) {
            String msg = String.format(
                    ResManager.loadKDString("查询配置 JSON 解析失败：%1$s",
                            "MdsQuerySaloutbillService_10",
                            "mmc-mds-webapi"), e.getMessage());
            return CustomApiResult.fail("mmc.100010", msg);
        }

        // 字段清单模式：返回实体元数据，不执行查询
        Object dumpFlag = configMap.get("dumpSchema");
        // The flag is accepted as a boolean true or any value whose text is true in any letter
        // case, such as the string TRUE. It is checked before fieldConfig is parsed, so an invalid
        // fieldConfig has no effect in this mode.
        if (Boolean.TRUE.equals(dumpFlag) || "true".equalsIgnoreCase(String.valueOf(dumpFlag))) {
            // getOrDefault falls back to the sales outbound entity only when the key is absent. A
            // present value of any type is turned into text, and buildSchemaResult then rejects it
            // if it is blank.
            String entityNumber = String.valueOf(configMap.getOrDefault("entityNumber", ENTITY_KEY));
            return buildSchemaResult(entityNumber);
        }

        // 1. 字段配置解析
        FieldConfig fieldCfg;
        try {
            // asMap returns null for a missing or non-object fieldConfig, and parseFieldConfig
            // treats that as all defaults. An unsupported option value throws
            // IllegalArgumentException, which becomes mmc.100011.
            fieldCfg = parseFieldConfig(asMap(configMap.get("fieldConfig")));
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.100011", ex.getMessage());
        }

        // 2. 日期范围（默认当月）
        Date[] range;
        try {
            // An unparseable begin or end, or a begin later than end, is thrown as
            // IllegalArgumentException and returned as mmc.100012.
            range = parseDateRange(asMap(configMap.get("dateRange")));
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.100012", ex.getMessage());
        }

        // 3. 业务筛选（多维度 IN）
        Map<String, Object> filterMap = asMap(configMap.get("filters"));
        // Conditions accumulate in this list and are passed to the query as separate array
        // elements. The order matters because appendItemClassFilter scans the main table with
        // whatever conditions have already been added.
        List<QFilter> qFilters = new ArrayList<>(16);
        // 已审核
        qFilters.add(new QFilter("billstatus", "=", BILLSTATUS_AUDITED));
        // 单据类型（默认 im_SalOutBill_STD_BT_S；可通过 filters.billtypeNumbers 覆盖）
        List<String> billtypeNums = readStringList(filterMap, "billtypeNumbers");
        // readStringList always returns a fresh mutable list, so the default can be added in
        // place. The default applies only when the key is absent or every value in it is blank.
        if (billtypeNums.isEmpty()) billtypeNums.add(DEFAULT_BILLTYPE_NUMBER);
        qFilters.add(new QFilter("billtype.number", "in", billtypeNums));
        // 业务类型（默认 210；可通过 filters.biztypeNumbers 覆盖）
        List<String> biztypeNums = readStringList(filterMap, "biztypeNumbers");
        if (biztypeNums.isEmpty()) biztypeNums.add(DEFAULT_BIZTYPE_NUMBER);
        // As with the bill type, any supplied list replaces the default entirely, so a request
        // that names only another business type no longer matches the default one.
        qFilters.add(new QFilter("biztype.number", "in", biztypeNums));

        // 4. date range（按 fieldConfig.dateField 过滤：auditdate→auditdate 头字段, bizdate→biztime 头字段）
        String dateColumn = mapDateColumn(fieldCfg.dateField);
        // Both bounds are inclusive. With the default range the upper bound is the last
        // millisecond of the current month, so bills stamped at the month's final second still
        // match.
        qFilters.add(new QFilter(dateColumn, ">=", range[0]));
        qFilters.add(new QFilter(dateColumn, "<=", range[1]));

        // 5. 多维度过滤
        //    头字段
        appendBaseDataFilter(qFilters, filterMap, "stockorgNumbers",   "org.number");
        appendBaseDataFilter(qFilters, filterMap, "saleorgNumbers",    "bizorg.number");
        appendBaseDataFilter(qFilters, filterMap, "customerNumbers",  "customer.number");
        //    分录字段
        appendBaseDataFilter(qFilters, filterMap, "materialGroupNumbers", "billentry.material.masterid.group.number");
        appendBaseDataFilter(qFilters, filterMap, "materialNumbers",     "billentry.material.masterid.number");
        // Name filters use a substring like match. When several names are given they are OR-ed
        // into one condition, so any one of them may match.
        appendStringLikeFilter(qFilters, filterMap, "materialNames",      "billentry.material.masterid.name");
        appendBaseDataFilter(qFilters, filterMap, "ownerNumbers",         "billentry.owner.number");
        appendBaseDataFilter(qFilters, filterMap, "keeperNumbers",        "billentry.keeper.number");
        appendBaseDataFilter(qFilters, filterMap, "outInvTypeNumbers",    "billentry.outinvtype.number");
        appendStringLikeFilter(qFilters, filterMap, "outInvTypeNames",     "billentry.outinvtype.name");
        //    动态基础资料过滤（按 type 对应实体查出 id 后 IN）
        try {
            // The keeper filter is added before the owner filter. If no owner type is given, the
            // owner's type scan already runs under the keeper condition. Any
            // IllegalArgumentException raised while building either filter becomes mmc.100013.
            appendItemClassFilter(qFilters, filterMap, "outkeeperType", "outkeeperNames", "outkeeperNumbers",
                    "billentry.outkeeper", "billentry.outkeepertype");
            appendItemClassFilter(qFilters, filterMap, "outownerType",  "outownerNames",  "outownerNumbers",
                    "billentry.outowner",  "billentry.outownertype");
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.100013", ex.getMessage());
        }
        // These entry fields are matched by exact value with IN. appendStringInFilter behaves the
        // same as appendBaseDataFilter, and only the column path differs.
        appendStringInFilter(qFilters, filterMap, "trackNumbers",           "billentry.tracknumber.number");
        appendStringInFilter(qFilters, filterMap, "projectNos",             "billentry.project.number");
        appendStringLikeFilter(qFilters, filterMap, "projectNames",           "billentry.project.name");
        appendStringInFilter(qFilters, filterMap, "srcBillNumbers",         "billentry.srcbillnumber");
        appendStringInFilter(qFilters, filterMap, "kitProductTypes",        "billentry.kitproducttype");

        DynamicObjectCollection coll;
        try {
            // Results are sorted ascending on the configured date column, which sets the order of
            // bills in the output.
            coll = QueryServiceHelper.query(ENTITY_KEY, fieldCfg.buildSelectFields(),
                    qFilters.toArray(new QFilter[0]), dateColumn + " asc");
        } catch (Exception e) {
            String msg = String.format(
                    ResManager.loadKDString("查询销售出库单失败：%1$s",
                            "MdsQuerySaloutbillService_3",
                            "mmc-mds-webapi"), e.getMessage());
            return CustomApiResult.fail("mmc.100003", msg);
        }

        // resolveItemClassNames changes the entry maps inside resultMap in place. It must run
        // after assembleResult and before serialisation for the added number and name keys to
        // appear.
        Map<String, Object> resultMap = assembleResult(coll, fieldCfg);
        // 动态基础资料（出库保管者/出库货主）根据 type 批量补 number/name
        resolveItemClassNames(resultMap);
        return buildSuccess(resultMap);
    }

    // ================== 私有辅助方法 ==================

    /**
     * 字段配置：控制金额/单价/数量取哪些字段、按哪种日期过滤。
     *
     * <pre>
     * {
     *   "amountField": "priceMultiplyQty",      // 金额口径：默认 priceMultiplyQty（price*qty）
     *                                           //   可选 amount / curamount / amountandtax /
     *                                           //        curamountandtax / localcuramount / priceMultiplyQty
     *   "priceField":  "taxprice",              // 单价口径：默认 taxprice（含税单价 priceandtax）
     *                                           //   可选 price / taxprice / actualprice / actualtaxprice
     *   "qtyField":    "baseqtyMinusReturned",  // 数量口径：默认 baseqtyMinusReturned（baseqty - returnbaseqty）
     *                                           //   可选 qty / baseqty / baseqtyMinusReturned / qtyMinusReturned
     *   "dateField":    "auditdate"             // 日期口径（影响 dateRange 过滤与排序）：
     *                                           //   auditdate=审核日期（默认）
     *                                           //   bizdate=业务日期（biztime 头字段）
     * }
     * </pre>
     */
    private static class FieldConfig {
        /** 金额口径标识：localcuramount/amount/curamount/amountandtax/curamountandtax/priceMultiplyQty */
        String amountField = DEFAULT_AMOUNT_FIELD;
        /** 单价口径标识：price/taxprice/actualprice/actualtaxprice */
        String priceField = DEFAULT_PRICE_FIELD;
        /** 数量口径标识：qty/baseqty/baseqtyMinusReturned/qtyMinusReturned */
        String qtyField = DEFAULT_QTY_FIELD;
        /** 日期口径标识：auditdate(审核日期,默认) / bizdate(业务日期 biztime) */
        String dateField = DEFAULT_DATE_FIELD;

        /** 构建 SELECT 字段串（含基础资料的 number / name） */
        String buildSelectFields() {
            // The select list is the same whatever options are chosen, so every read method can
            // reach all of its possible columns. A new option that reads another column must also
            // add that column here.
            StringBuilder sb = new StringBuilder(512);
            // Header fields and billentry fields share one select list, so the query returns one
            // row per entry with the header values repeated on each row. That is why
            // assembleResult groups rows by the bill id.
            sb.append("id,billno,billstatus,auditdate,biztime,")
              .append("billtype,billtype.number,billtype.name,")
              .append("biztype,biztype.number,biztype.name,")
              .append("invscheme,invscheme.number,invscheme.name,")
              .append("org,org.number,org.name,")
              .append("bizorg,bizorg.number,bizorg.name,")
              .append("bizdept,bizdept.number,bizdept.name,")
              .append("bizoperatorgroup,bizoperatorgroup.number,bizoperatorgroup.name,")
              .append("bizoperator,bizoperator.operatornumber,bizoperator.operatorname,")
              .append("customer,customer.number,customer.name,")
              .append("currency,currency.number,currency.name,")
              .append("settlecurrency,settlecurrency.number,settlecurrency.name,")
              .append("istax,")
              .append("billentry.id,billentry.material,")
              .append("billentry.material.masterid,billentry.material.masterid.number,billentry.material.masterid.name,")
              .append("billentry.material.masterid.group,billentry.material.masterid.group.number,billentry.material.masterid.group.name,")
              .append("billentry.linetype,billentry.linetype.number,billentry.linetype.name,")
              .append("billentry.kitproducttype,")
              .append("billentry.unit,billentry.unit.number,billentry.unit.name,")
              .append("billentry.qty,")
              .append("billentry.baseunit,billentry.baseunit.number,billentry.baseunit.name,")
              .append("billentry.baseqty,")
              .append("billentry.outinvtype,billentry.outinvtype.number,billentry.outinvtype.name,")
              .append("billentry.outownertype,billentry.outowner,")
              .append("billentry.outkeepertype,billentry.outkeeper,")
              .append("billentry.entrysettleorg,billentry.entrysettleorg.number,billentry.entrysettleorg.name,")
              .append("billentry.tracknumber,billentry.tracknumber.number,billentry.tracknumber.name,")
              .append("billentry.project,billentry.project.number,billentry.project.name,")
              .append("billentry.productline,billentry.productline.number,billentry.productline.name,")
              .append("billentry.price,billentry.priceandtax,billentry.actualprice,billentry.actualtaxprice,")
              .append("billentry.amount,billentry.curamount,billentry.amountandtax,billentry.curamountandtax,")
              .append("billentry.reccustomer,billentry.reccustomer.number,billentry.reccustomer.name,")
              .append("billentry.settlecustomer,billentry.settlecustomer.number,billentry.settlecustomer.name,")
              .append("billentry.srcbillnumber,")
              .append("billentry.returnqty,billentry.returnbaseqty,")
              .append("billentry.owner,billentry.keeper");
            return sb.toString();
        }

        /**
         * Both localcuramount and curamount read billentry.curamount. priceMultiplyQty computes
         * price times quantity from the other two options; for example, priceandtax 12.5 times a
         * quantity of 7 gives 87.5. An unknown option yields zero, although pickOption only allows
         * the listed tokens.
         */
        BigDecimal readAmount(DynamicObject row) {
            switch (amountField) {
                case AMOUNT_LOCALCUR:        return nullToZero(row.getBigDecimal("billentry.curamount"));
                case AMOUNT_CURAMOUNT:      return nullToZero(row.getBigDecimal("billentry.curamount"));
                case AMOUNT_AMOUNT:         return nullToZero(row.getBigDecimal("billentry.amount"));
                case AMOUNT_AMOUNT_TAX:     return nullToZero(row.getBigDecimal("billentry.amountandtax"));
                case AMOUNT_CURAMOUNT_TAX:   return nullToZero(row.getBigDecimal("billentry.curamountandtax"));
                case AMOUNT_PRICE_QTY:       return readPrice(row).multiply(readQty(row));
                default:                    return BigDecimal.ZERO;
            }
        }

        /**
         * A null column reads as zero, so a missing price makes a priceMultiplyQty amount zero
         * rather than null.
         */
        BigDecimal readPrice(DynamicObject row) {
            switch (priceField) {
                case PRICE_PRICE:         return nullToZero(row.getBigDecimal("billentry.price"));
                case PRICE_TAXPRICE:     return nullToZero(row.getBigDecimal("billentry.priceandtax"));
                case PRICE_ACTUAL:      return nullToZero(row.getBigDecimal("billentry.actualprice"));
                case PRICE_ACTUAL_TAX: return nullToZero(row.getBigDecimal("billentry.actualtaxprice"));
                default:                    return BigDecimal.ZERO;
            }
        }

        /**
         * The returned-quantity options subtract without a lower bound, so baseqty 5 with
         * returnbaseqty 8 gives -3. Null parts count as zero, so baseqty 5 with no return quantity
         * gives 5.
         */
        BigDecimal readQty(DynamicObject row) {
            switch (qtyField) {
                case QTY_QTY:             return nullToZero(row.getBigDecimal("billentry.qty"));
                case QTY_BASEQTY:         return nullToZero(row.getBigDecimal("billentry.baseqty"));
                case QTY_BASEQTY_RETURNED: return nullToZero(row.getBigDecimal("billentry.baseqty"))
                                              .subtract(nullToZero(row.getBigDecimal("billentry.returnbaseqty")));
                case QTY_QTY_RETURNED:     return nullToZero(row.getBigDecimal("billentry.qty"))
                                              .subtract(nullToZero(row.getBigDecimal("billentry.returnqty")));
                default:                    return BigDecimal.ZERO;
            }
        }

        /**
         * The date is read from the same header column that mapDateColumn chose for filtering, so
         * the returned deliveryDate always lies within the requested range.
         */
        Date readDate(DynamicObject row) {
            // dateField=auditdate → 直接取 auditdate 头字段；dateField=bizdate → biztime 头字段（业务日期）
            return DATE_BIZDATE.equals(dateField) ? row.getDate("biztime") : row.getDate("auditdate");
        }
    }

    /** 从入参 Map 解析字段配置；未传则全部取默认值 */
    private FieldConfig parseFieldConfig(Map<String, Object> fieldMap) {
        // A null or empty map returns the defaults directly. Otherwise each of the four keys is
        // validated on its own, and the first invalid one throws.
        FieldConfig cfg = new FieldConfig();
        if (fieldMap == null || fieldMap.isEmpty()) return cfg;
        // pickOption matches case-insensitively but returns the canonical constant, so TAXPRICE is
        // stored as taxprice and the exact-match switch statements in FieldConfig still find it.
        cfg.amountField = pickOption(fieldMap.get("amountField"), DEFAULT_AMOUNT_FIELD,
                AMOUNT_LOCALCUR, AMOUNT_AMOUNT, AMOUNT_CURAMOUNT,
                AMOUNT_AMOUNT_TAX, AMOUNT_CURAMOUNT_TAX, AMOUNT_PRICE_QTY);
        cfg.priceField = pickOption(fieldMap.get("priceField"), DEFAULT_PRICE_FIELD,
                PRICE_PRICE, PRICE_TAXPRICE, PRICE_ACTUAL, PRICE_ACTUAL_TAX);
        cfg.qtyField = pickOption(fieldMap.get("qtyField"), DEFAULT_QTY_FIELD,
                QTY_QTY, QTY_BASEQTY, QTY_BASEQTY_RETURNED, QTY_QTY_RETURNED);
        cfg.dateField = pickOption(fieldMap.get("dateField"), DEFAULT_DATE_FIELD,
                DATE_AUDITDATE, DATE_BIZDATE);
        return cfg;
    }

    /** 校验入参字段值合法性；非法抛 IllegalArgumentException 以统一返回错误码 */
    private String pickOption(Object value, String defaultVal, String... allowed) {
        // A null or blank value gives the default. Other values are converted with toString and
        // trimmed before matching, so a non-string JSON value is compared as its text.
        if (value == null) return defaultVal;
        String s = value.toString().trim();
        if (s.isEmpty()) return defaultVal;
        for (String opt : allowed) {
            if (opt.equalsIgnoreCase(s)) return opt;
        }
        // The message includes the trimmed rejected value. Callers turn this exception into their
        // own error code.
        throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("不支持的字段配置值：%1$s",
                        "MdsQuerySaloutbillService_11",
                        "mmc-mds-webapi"), s));
    }

    /** 解析日期范围：未传 begin 默认当月 1 日 00:00:00；未传 end 默认当月最后一天 23:59:59.999 */
    private Date[] parseDateRange(Map<String, Object> rangeMap) {
        // A missing, non-object or empty dateRange gives the whole current month from
        // currentMonthRange.
        if (rangeMap == null || rangeMap.isEmpty()) return currentMonthRange();
        Object beginObj = rangeMap.get("begin");
        Object endObj   = rangeMap.get("end");

        // begin：日期格式补 00:00:00；datetime 格式直传
        Date begin;
        Date end;

        // When only one bound is given, the other comes from the current month. For example, a
        // begin after the end of the current month with no end fails the ordering check below.
        if (beginObj != null && endObj != null) {
            // A date-only begin becomes midnight of that day, and a date-only end becomes
            // 23:59:59.999 of its day. A range whose begin and end are the same date therefore
            // covers that whole day.
            begin = parseInputDate(beginObj.toString().trim());
            end = parseEndOfDay(endObj.toString().trim());
        } else {
            // 缺的那边走当月对应边界
            Date[] month = currentMonthRange();
            begin = beginObj != null ? parseInputDate(beginObj.toString().trim()) : month[0];
            end   = endObj   != null ? parseEndOfDay(endObj.toString().trim())   : month[1];
        }


        // An unparseable bound is caught here before the ordering check, because after() cannot be
        // called on a null Date.
        if (begin == null || end == null) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "日期范围 begin/end 格式不正确，请使用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。",
                    "MdsQuerySaloutbillService_12",
                    "mmc-mds-webapi"));
        }
        // Only a begin strictly later than end is rejected. Equal bounds are allowed and match
        // that single instant or day.
        if (begin.after(end)) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "日期范围 begin 不能晚于 end。",
                    "MdsQuerySaloutbillService_13",
                    "mmc-mds-webapi"));
        }
        return new Date[]{begin, end};
    }

    /** 返回当月 1 日 00:00:00 和当月最后一天 23:59:59.999 */
    private Date[] currentMonthRange() {
        // The month is taken from the server's current time in the JVM default time zone.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date begin = cal.getTime();
        // Adding one month to the first of the month and then subtracting one millisecond lands on
        // the last millisecond of the current month, whatever its length.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        Date end = cal.getTime();
        return new Date[]{begin, end};
    }

    /** dateField 配置值 → 实体层实际日期字段名 */
    private String mapDateColumn(String dateField) {
        // Any value other than bizdate maps to the header auditdate column. bizdate maps to the
        // header biztime column.
        return DATE_BIZDATE.equals(dateField) ? "biztime" : DATE_AUDITDATE;
    }

    /** 读取 key 对应的取值列表 → in 过滤 */
    private void appendBaseDataFilter(List<QFilter> qFilters, Map<String, Object> filterMap,
                                      String key, String column) {
        // An empty list adds nothing, so a filter key that is absent or holds only blanks leaves
        // the query unrestricted on that column.
        List<String> values = readStringList(filterMap, key);
        if (!values.isEmpty()) qFilters.add(new QFilter(column, "in", values));
    }

    /**
     * 动态基础资料过滤：type 为基础资料实体编码，可配；未传 type 时从主表扫出实际出现的 type。
     *
     * <ul>
     *   <li>type 可为单个字符串或数组</li>
     *   <li>未传 type → 扫本次主表过滤条件内实际出现的 type 集合，逐个对应实体查 id</li>
     *   <li>无法解析到任何 type 或 id → 赋空 IN 让主表返回 0 行</li>
     * </ul>
     */
    private void appendItemClassFilter(List<QFilter> qFilters, Map<String, Object> filterMap,
                                       String typeKey, String nameKey, String numberKey,
                                       String column, String typeColumn) {
        // With no filters map, and also when neither names nor numbers are given, no condition is
        // added. A type supplied on its own therefore has no effect.
        if (filterMap == null) return;
        List<String> types   = readStringList(filterMap, typeKey); // entityNumber[]
        List<String> names   = readStringList(filterMap, nameKey);  // 名称[]  → like "%名%"
        List<String> numbers = readStringList(filterMap, numberKey); // 编码[] → IN
        if (names.isEmpty() && numbers.isEmpty()) return; // 没给任何信息，不加

        List<String> entityNumbers;
        // Supplied types are used directly as entity numbers for the id lookups and are not
        // checked against the types actually stored on the bills.
        if (!types.isEmpty()) {
            entityNumbers = types;
        } else {
            // 未传 type：扫本次主表过滤范围内、该 typeColumn 的实际取值
            entityNumbers = scanItemClassTypes(qFilters, typeColumn);
            if (entityNumbers.isEmpty()) {
                // When no type is found, an IN condition with an empty list is added on the id
                // column, the same marker used below when no ids match.
                qFilters.add(new QFilter(column, "in", new ArrayList<>()));
                return;
            }
        }

        // 对每个 type 对应实体查基础资料 id。
        // names → like "%名%"（多个之间 OR）；numbers → IN 精确匹配
        Set<Object> ids = new LinkedHashSet<>();
        for (String entityNumber : entityNumbers) {
            ids.addAll(queryItemClassIds(entityNumber, names, numbers));
        }
        if (ids.isEmpty()) {
            qFilters.add(new QFilter(column, "in", new ArrayList<>()));
            return;
        }
        qFilters.add(new QFilter(column, "in", new ArrayList<>(ids)));
    }

    /** 按当前过滤条件扫描主表中 typeColumn 字段实际用过的 type，去重列表；查询失败返回空列表 */
    private List<String> scanItemClassTypes(List<QFilter> qFilters, String typeColumn) {
        // The scan queries only the type column under the current conditions, which yields one
        // value per matching row. Null and empty values are skipped, and the rest are
        // de-duplicated in first-seen order. A query failure gives an empty list, which the caller
        // treats as no types found.
        List<String> result = new ArrayList<>();
        DynamicObjectCollection typeColl;
        try {
            typeColl = QueryServiceHelper.query(ENTITY_KEY, typeColumn,
                    qFilters.toArray(new QFilter[0]));
        } catch (Exception e) { return result; }
        Set<String> seen = new LinkedHashSet<>();
        for (DynamicObject o : typeColl) {
            Object t = o.get(typeColumn);
            if (t != null && t.toString().length() > 0) seen.add(t.toString());
        }
        result.addAll(seen);
        return result;
    }

    /**
     * 在动态基础资料实体上按编码/名称查 id。
     * <ul>
     *   <li>numbers → IN 精确匹配（number 字段）</li>
     *   <li>names   → like "%名%"（name 字段，多个之间 OR）</li>
     *   <li>两者同时传 → 需同时满足</li>
     * </ul>
     * 查询失败返回空列表。
     */
    private List<Object> queryItemClassIds(String entityNumber, List<String> names, List<String> numbers) {
        // Numbers become one IN condition and names become one OR chain of substring like
        // conditions. When both are given they are separate array elements, so a record must meet
        // both. For example, names A and B match any name containing A or B.
        List<QFilter> entityFilters = new ArrayList<>(2);
        if (!numbers.isEmpty()) entityFilters.add(new QFilter("number", "in", numbers));
        if (!names.isEmpty()) {
            // 多个名称之间 OR
            QFilter nameOr = null;
            for (String n : names) {
                QFilter cur = new QFilter("name", "like", "%" + n + "%");
                nameOr = nameOr == null ? cur : nameOr.or(cur);
            }
            entityFilters.add(nameOr);
        }
        DynamicObjectCollection idColl;
        try {
            idColl = QueryServiceHelper.query(entityNumber, "id",
                    entityFilters.toArray(new QFilter[0]));
        } catch (Exception e) {
            // A failed lookup, such as one against an entity number that does not exist, gives no
            // ids for that type and does not stop the other types.
            return new ArrayList<>();
        }
        List<Object> ids = new ArrayList<>(idColl.size());
        for (DynamicObject o : idColl) ids.add(o.get("id"));
        return ids;
    }

    /** 精确取值字段过滤：按传入值直接 IN */
    private void appendStringInFilter(List<QFilter> qFilters, Map<String, Object> filterMap,
                                      String key, String column) {
        // Each value is matched exactly with IN, and a key that is absent or blank adds nothing.
        List<String> values = readStringList(filterMap, key);
        if (!values.isEmpty()) {
            qFilters.add(new QFilter(column, "in", values));
        }
    }

    /** 文本字段 like 过滤：多个值时 OR 拼接 */
    private void appendStringLikeFilter(List<QFilter> qFilters, Map<String, Object> filterMap,
                                        String key, String column) {
        // A single value gives one like condition. Several values are OR-ed into a single
        // condition and added as one element, so they are combined with the other filters as one
        // unit.
        List<String> values = readStringList(filterMap, key);
        if (values.isEmpty()) return;
        if (values.size() == 1) {
            qFilters.add(new QFilter(column, "like", "%" + values.get(0) + "%"));
            return;
        }
        QFilter or = null;
        for (String v : values) {
            QFilter cur = new QFilter(column, "like", "%" + v + "%");
            or = or == null ? cur : or.or(cur);
        }
        qFilters.add(or);
    }

    /** 读取集合或单值 → 统一转 List<String>（去空白、跳过空值） */
    private List<String> readStringList(Map<String, Object> filterMap, String key) {
        // The method always returns a new mutable list, even for a null map or missing key.
        // Collection elements are converted with toString, and null or blank ones are dropped. A
        // single value such as the number 210 becomes the one-element list of the text 210.
        List<String> result = new ArrayList<>();
        if (filterMap == null) return result;
        Object v = filterMap.get(key);
        if (v == null) return result;
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o == null) continue;
                String s = o.toString().trim();
                if (!s.isEmpty()) result.add(s);
            }
        } else {
            String s = v.toString().trim();
            if (!s.isEmpty()) result.add(s);
        }
        return result;
    }

    /** 是 Map 则转 Map，否则返回 null */
    private Map<String, Object> asMap(Object obj) {
        // The cast is unchecked: any Map is accepted whatever its key and value types, and a
        // non-map value such as a string gives null.
        return obj instanceof Map ? (Map<String, Object>) obj : null;
    }

    /**
     * 按配置组装返回结构。
     *
     * <p>按单据 id 分组：单据头字段 + entries 分录数组。
     * 金额/单价/数量按 cfg 选取来源字段。</p>
     */
    private Map<String, Object> assembleResult(DynamicObjectCollection coll, FieldConfig cfg) {
        // LinkedHashMap keeps bills in the order their first row arrives, which follows the
        // query's sort column.
        Map<Object, Map<String, Object>> headMap = new LinkedHashMap<>(coll.size());
        for (DynamicObject obj : coll) {
            // Rows of the same bill share this id. The header map is built only from the first row
            // seen, and later rows only add entries.
            Object headId = obj.get("id");
            Map<String, Object> row = headMap.get(headId);
            if (row == null) {
                // ---- 单据头字段 ----
                row = new HashMap<>(16);
                // 主键
                row.put("id", headId);
                // 单据基础字段
                row.put("billno", obj.getString("billno"));
                row.put("biztime", obj.getDate("biztime"));
                // The business time is exposed under both biztime and bizdate.
                row.put("bizdate", obj.getDate("biztime"));
                row.put("auditdate", obj.getDate("auditdate"));
                row.put("billstatus", obj.getString("billstatus"));
                // 作废状态：固定返回 A-正常
                row.put("cancelstatus", CANCELSTATUS_NORMAL);
                // 单据头维度
                row.put("org", obj.get("org"));
                // The same org id appears as both org and stockOrg, and its number and name appear
                // only under the stockOrg keys.
                row.put("stockOrg", obj.get("org"));
                row.put("stockOrgNumber", obj.getString("org.number"));
                row.put("stockOrgName", obj.getString("org.name"));
                row.put("saleOrg", obj.get("bizorg"));
                row.put("saleOrgNumber", obj.getString("bizorg.number"));
                row.put("saleOrgName", obj.getString("bizorg.name"));
                row.put("salesDept", obj.get("bizdept"));
                row.put("salesDeptNumber", obj.getString("bizdept.number"));
                row.put("salesDeptName", obj.getString("bizdept.name"));
                row.put("operatorGroup", obj.get("bizoperatorgroup"));
                row.put("operatorGroupNumber", obj.getString("bizoperatorgroup.number"));
                row.put("operatorGroupName", obj.getString("bizoperatorgroup.name"));
                row.put("bizoperator", obj.get("bizoperator"));
                row.put("operatorNumber", obj.getString("bizoperator.operatornumber"));
                row.put("operatorName", obj.getString("bizoperator.operatorname"));
                row.put("customer", obj.get("customer"));
                row.put("customerNumber", obj.getString("customer.number"));
                row.put("customerName", obj.getString("customer.name"));
                row.put("invScheme", obj.get("invscheme"));
                row.put("invSchemeNumber", obj.getString("invscheme.number"));
                row.put("invSchemeName", obj.getString("invscheme.name"));
                row.put("currency", obj.get("currency"));
                row.put("currencyNumber", obj.getString("currency.number"));
                row.put("currencyName", obj.getString("currency.name"));
                row.put("settleCurrency", obj.get("settlecurrency"));
                row.put("settleCurrencyNumber", obj.getString("settlecurrency.number"));
                row.put("settleCurrencyName", obj.getString("settlecurrency.name"));
                row.put("istax", obj.getBoolean("istax"));
                // 单据类型、业务类型（id）
                row.put("billtype", obj.get("billtype"));
                row.put("biztype", obj.get("biztype"));

                // The entries list is created with the header, so a bill all of whose rows lack a
                // material still appears, with an empty entries array.
                row.put("entries", new ArrayList<>());
                headMap.put(headId, row);
            }
            // ---- 单据分录：每行一条（金额/单价/数量按 cfg 选口径） ----
            // 分录物料为空的行不输出
            Object materialInvInfoId = obj.get("billentry.material");
            // Rows without a material are skipped, but the bill header they belong to is still
            // counted in totalCount.
            if (materialInvInfoId != null) {
                List<Map<String, Object>> entries = (List<Map<String, Object>>) row.get("entries");
                Map<String, Object> entry = new HashMap<>(16);

                // ---- 分录主键 + 物料信息 ----
                entry.put("entryId", obj.get("billentry.id"));
                entry.put("materialInvInfoId", materialInvInfoId);
                entry.put("materialId", obj.get("billentry.material.masterid"));
                entry.put("materialNumber", obj.getString("billentry.material.masterid.number"));
                entry.put("materialName", obj.getString("billentry.material.masterid.name"));
                entry.put("materialGroup", obj.get("billentry.material.masterid.group"));
                entry.put("materialGroupNumber", obj.getString("billentry.material.masterid.group.number"));
                entry.put("materialGroupName", obj.getString("billentry.material.masterid.group.name"));
                // 行类型
                entry.put("lineType", obj.get("billentry.linetype"));
                entry.put("lineTypeNumber", obj.getString("billentry.linetype.number"));
                entry.put("lineTypeName", obj.getString("billentry.linetype.name"));
                // 套件产品类型
                entry.put("kitProductType", obj.getString("billentry.kitproducttype"));
                // 单位 / 基本单位
                entry.put("unit", obj.get("billentry.unit"));
                entry.put("unitNumber", obj.getString("billentry.unit.number"));
                entry.put("unitName", obj.getString("billentry.unit.name"));
                // nullToZero makes quantities and prices numbers in the JSON even when the column
                // is null.
                entry.put("orderQty", nullToZero(obj.getBigDecimal("billentry.qty")));// 防 null 始终给数字
                entry.put("baseUnit", obj.get("billentry.baseunit"));
                entry.put("baseUnitNumber", obj.getString("billentry.baseunit.number"));
                entry.put("baseUnitName", obj.getString("billentry.baseunit.name"));
                entry.put("baseQty", nullToZero(obj.getBigDecimal("billentry.baseqty")));
                // 出库库存类型 / 出库货主 / 出库保管者（含类型）
                entry.put("outInvType", obj.get("billentry.outinvtype"));
                entry.put("outInvTypeNumber", obj.getString("billentry.outinvtype.number"));
                entry.put("outInvTypeName", obj.getString("billentry.outinvtype.name"));

                // Only the type and id are stored for the outbound owner and keeper here. Their
                // numbers and names are added later by resolveItemClassNames, which only the
                // configured query calls.
                entry.put("outOwnerType", obj.get("billentry.outownertype"));
                entry.put("outOwner", obj.get("billentry.outowner"));
                entry.put("outKeeperType", obj.get("billentry.outkeepertype"));
                entry.put("outKeeper", obj.get("billentry.outkeeper"));
                // 结算组织 / 跟踪号 / 项目 / 产品线
                entry.put("settleOrg", obj.get("billentry.entrysettleorg"));
                entry.put("settleOrgNumber", obj.getString("billentry.entrysettleorg.number"));
                entry.put("settleOrgName", obj.getString("billentry.entrysettleorg.name"));
                entry.put("trackNumber", obj.get("billentry.tracknumber"));
                entry.put("trackNumberNumber", obj.getString("billentry.tracknumber.number"));
                entry.put("trackNumberName", obj.getString("billentry.tracknumber.name"));
                entry.put("project", obj.get("billentry.project"));
                entry.put("projectNumber", obj.getString("billentry.project.number"));
                entry.put("projectName", obj.getString("billentry.project.name"));
                entry.put("productLine", obj.get("billentry.productline"));
                entry.put("productLineNumber", obj.getString("billentry.productline.number"));
                entry.put("productLineName", obj.getString("billentry.productline.name"));

                // ---- 单价四档（raw，按需选用）----
                entry.put("unitPrice", nullToZero(obj.getBigDecimal("billentry.price")));             // 单价（不含税）
                entry.put("taxUnitPrice", nullToZero(obj.getBigDecimal("billentry.priceandtax")));  // 含税单价
                entry.put("actualPrice", nullToZero(obj.getBigDecimal("billentry.actualprice")));     // 实际单价
                entry.put("actualTaxPrice", nullToZero(obj.getBigDecimal("billentry.actualtaxprice")));// 实际含税单价

                // ---- 单据金额四档（raw，按需选用）----
                entry.put("billAmount", nullToZero(obj.getBigDecimal("billentry.amount")));
                entry.put("billCurAmount", nullToZero(obj.getBigDecimal("billentry.curamount")));
                entry.put("billAmountAndTax", nullToZero(obj.getBigDecimal("billentry.amountandtax")));
                entry.put("billCurAmountAndTax", nullToZero(obj.getBigDecimal("billentry.curamountandtax")));

                // ---- 客户（收货方 / 结算方）----
                entry.put("recCustomer", obj.get("billentry.reccustomer"));                 // 收货客户
                entry.put("recCustomerNumber", obj.getString("billentry.reccustomer.number"));
                entry.put("recCustomerName", obj.getString("billentry.reccustomer.name"));
                entry.put("settleCustomer", obj.get("billentry.settlecustomer"));            // 结算客户
                entry.put("settleCustomerNumber", obj.getString("billentry.settlecustomer.number"));
                entry.put("settleCustomerName", obj.getString("billentry.settlecustomer.name"));

                // ---- 源单 ----
                entry.put("srcBillNumber", obj.getString("billentry.srcbillnumber"));

                // ---- 退货数量 ----
                entry.put("returnQty", nullToZero(obj.getBigDecimal("billentry.returnqty")));          // 退货数量
                // The raw return quantities are included so that a caller can check the
                // returned-quantity options.
                entry.put("returnBaseQty", nullToZero(obj.getBigDecimal("billentry.returnbaseqty")));   // 退货基本单位数量

                // ---- config 选定口径 ----
                entry.put("amount", cfg.readAmount(obj));           // 金额（按 amountField）
                entry.put("price", cfg.readPrice(obj));             // 单价（按 priceField）
                entry.put("qty", cfg.readQty(obj));                 // 数量（按 qtyField）
                // deliveryDate carries the header date picked by the date option, the same date
                // used for filtering.
                entry.put("deliveryDate", cfg.readDate(obj));       // 日期（按 dateField）

                // ---- config 口径标识 ----
                entry.put("amountField", cfg.amountField);  // 金额口径（默认 priceMultiplyQty=price*qty）
                entry.put("priceField",  cfg.priceField);   // 单价口径（默认 taxprice=含税单价）
                entry.put("qtyField",    cfg.qtyField);     // 数量口径（默认 baseqtyMinusReturned=基本数量-已退）
                entry.put("dateField",   cfg.dateField);    // 日期口径

                entries.add(entry);
            }
        }

        // totalCount counts bills, not entry rows.
        List<Map<String, Object>> dataList = new ArrayList<>(headMap.values());
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("totalCount", dataList.size());
        resultMap.put("data", dataList);
        return resultMap;
    }

    /** 构造成功响应：结果 Map 序列化为 JSON 字符串作为 data 返回 */
    private CustomApiResult<String> buildSuccess(Map<String, Object> resultMap) {
        // The map is serialised here, so any value in it must be something SerializationUtils can
        // write to JSON.
        String json = SerializationUtils.toJsonString(resultMap);
        return CustomApiResult.success(json);
    }

    /**
     * 出库货主(outowner) / 出库保管者(outkeeper)：type 是实体编码，
     * 按 type 对应实体批量查 number/name，写回分录的 outOwnerNumber / outOwnerName / outKeeperNumber / outKeeperName。
     */
    private void resolveItemClassNames(Map<String, Object> resultMap) {
        // The method works in three passes: collect ids by type, query each type once, then write
        // the results back into the entry maps.
        List<Map<String, Object>> bills = (List<Map<String, Object>>) resultMap.get("data");
        if (bills == null || bills.isEmpty()) return;

        // 收集 type → id 集合
        Map<String, Set<Object>> idsByType = new LinkedHashMap<>();
        for (Map<String, Object> bill : bills) {
            List<Map<String, Object>> entries = (List<Map<String, Object>>) bill.get("entries");
            if (entries == null) continue;
            for (Map<String, Object> e : entries) {
                collectItemClassId(idsByType, e.get("outOwnerType"), e.get("outOwner"));
                collectItemClassId(idsByType, e.get("outKeeperType"), e.get("outKeeper"));
            }
        }
        // When no entry has both a type and an id, no lookup queries are run.
        if (idsByType.isEmpty()) return;

        // 每个 type 查一次：按 id 批量查 number/name
        Map<String, Map<Object, String[]>> nameCache = new HashMap<>();
        // Each distinct type gets one query with an IN over its collected ids, instead of one
        // query per entry.
        for (Map.Entry<String, Set<Object>> entry : idsByType.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            try {
                DynamicObjectCollection rows = QueryServiceHelper.query(entityType, "id,number,name",
                        new QFilter[]{new QFilter("id", "in", new ArrayList<>(idSet))});
                Map<Object, String[]> map = new HashMap<>();
                for (DynamicObject row : rows) {
                    Object id = row.get("id");
                    String number = row.getString("number");
                    String name = row.getString("name");
                    // The cache is keyed by the id object returned by the lookup. The later
                    // HashMap lookup depends on that id being equal to the one stored in the
                    // entry.
                    map.put(id, new String[]{number, name});
                }
                nameCache.put(entityType, map);
            } catch (Exception e) {
                // 某个 type 查询失败不阻断整体返回
            }
        }

        // 回写到分录
        for (Map<String, Object> bill : bills) {
            List<Map<String, Object>> entries = (List<Map<String, Object>>) bill.get("entries");
            if (entries == null) continue;
            for (Map<String, Object> e : entries) {
                // Owner and keeper are filled independently, so an entry can get one pair of
                // number and name keys without the other.
                fillItemClassName(e, nameCache, "outOwnerType",  "outOwner", "outOwnerNumber", "outOwnerName");
                fillItemClassName(e, nameCache, "outKeeperType", "outKeeper", "outKeeperNumber", "outKeeperName");
            }
        }
    }

    /**
     * Null types, null ids and empty type text are skipped, so they cause no lookup query. Ids are
     * de-duplicated per type.
     */
    private void collectItemClassId(Map<String, Set<Object>> idsByType, Object type, Object id) {
        if (type == null || id == null) return;
        String typeStr = type.toString();
        if (typeStr.isEmpty()) return;
        idsByType.computeIfAbsent(typeStr, k -> new LinkedHashSet<>()).add(id);
    }

    /**
     * The number and name keys are added only when the type was looked up and its id was found.
     * Otherwise the entry has no such keys at all.
     */
    private void fillItemClassName(Map<String, Object> entry, Map<String, Map<Object, String[]>> cache,
                                   String typeKey, String idKey, String numberKey, String nameKey) {
        Object type = entry.get(typeKey);
        Object id = entry.get(idKey);
        if (type == null || id == null) return;
        Map<Object, String[]> map = cache.get(type.toString());
        if (map == null) return;
        String[] pair = map.get(id);
        if (pair != null) {
            entry.put(numberKey, pair[0]);
            entry.put(nameKey, pair[1]);
        }
    }

    /**
     * Reading null as zero keeps the arithmetic in readAmount and readQty free of null checks.
     */
    private static BigDecimal nullToZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** 解析入参日期；格式不正确返回 null */
    private Date parseInputDate(String dateStr) {
        // A new non-lenient formatter is created on each call, so out-of-range values such as
        // month 13 are rejected. parse does not require all of the text to be used, so a date
        // followed by a time without seconds fails the full pattern and then parses as that date
        // at midnight.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                return sdfDate.parse(dateStr);
            } catch (ParseException ignore) {
                // A null return tells the callers the text is invalid. querySaloutbillByBizTime
                // maps that to mmc.100002, and parseDateRange to its format error.
                return null;
            }
        }
    }

    /** 解析结束日期：只有日期时补为当天 23:59:59.999；格式不正确返回 null */
    private Date parseEndOfDay(String dateStr) {
        // A full date-time is returned as given. Only a date-only value is pushed to 23:59:59.999
        // of that day in the default time zone, so the inclusive end bound covers the whole day.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN_FULL);
        sdf.setLenient(false);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_PATTERN_DATE);
            sdfDate.setLenient(false);
            try {
                Date d = sdfDate.parse(dateStr);
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                return cal.getTime();
            } catch (ParseException ignore) {
                return null;
            }
        }
    }
}
