/*
 * Serves one POST endpoint that turns a JSON config into filters on sales orders, runs one query
 * over header and entry columns, and returns the orders with their entries as a single JSON
 * string. The flow is config map, then FieldConfig, then date range, then a list of QFilter
 * conditions; each parse failure returns its own fail code before any query runs. assembleResult
 * groups the flat query rows by header id. attachDeliverPlans then runs a second query by those
 * ids and adds a delivery-plan list to each order in place. A FieldConfig is built for each call
 * and drives the select list, the date column used to filter and sort, and the derived amount,
 * price, qty and date values.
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
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售订单查询接口(通用版,字段、时间和过滤均可配置)
 */
@ApiController(desc = "销售订单查询接口", value = "mds")
public class MdsQuerySaleorderService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both the main query and the delivery-plan query use this entity key. The plans are matched
     * back to orders by header id, so the two queries must read the same entity.
     */
    private static final String ENTITY_KEY = "sm_salorder";

    /**
     * These two values are used only by the default status filter (billstatus = C OR closestatus =
     * B), which applies when the filters map has no billStatuses key.
     */
    private static final String BILLSTATUS_AUDITED = "C";
    private static final String CLOSESTATUS_CLOSED = "B";

    /**
     * parseInputDate and parseEndOfDay try the full pattern first and fall back to the date-only
     * pattern. Both parse non-leniently.
     */
    private static final String DATE_PATTERN_FULL = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN_DATE = "yyyy-MM-dd";

    /**
     * These defaults apply only when the billtypeNumbers or biztypeNumbers key is absent. Sending
     * the key with an empty list removes the condition entirely.
     */
    private static final String DEFAULT_BILLTYPE_NUMBER = "sm_SalesOrder_STD_BT_S";
    private static final String DEFAULT_BIZTYPE_NUMBER = "210";

    /** 金额字段候选值(可选) - 单价*数量(默认) / 原单金额-金额 / 本位币金额-金额 / 原单金额-价税合计 / 本位币金额-价税合计 */
    private static final String AMOUNT_PRICE_QTY = "priceMultiplyQty";
    /**
     * pickOption matches these case-insensitively and stores the constant itself. Any other text
     * is rejected with an error instead of falling back to the default.
     */
    private static final String AMOUNT_AMOUNT = "amount";
    private static final String AMOUNT_CURAMOUNT = "curamount";
    private static final String AMOUNT_AMOUNT_TAX = "amountandtax";
    private static final String AMOUNT_CURAMOUNT_TAX = "curamountandtax";

    /** 单价字段候选值(可选) - 不含税单价 / 含税单价(同 priceandtax) / 含税单价(默认) */
    private static final String PRICE_PRICE = "price";
    /**
     * taxprice and priceandtax both read billentry.priceandtax. No separate column is selected for
     * taxprice.
     */
    private static final String PRICE_TAXPRICE = "taxprice";
    private static final String PRICE_PRICEANDTAX = "priceandtax";

    /** 数量字段候选值(可选)
     * qty/baseqty = 订单数量 / 基本单位订单数量
     * deliqty/basedeliqty = 发货数量 / 基本单位发货数量
     * confirmqty/confirmbaseqty = 确认数量 / 基本单位确认数量
     * backqty/basebackqty = 退货数量 / 基本单位退货数量
     * deliMinusBack = 发货-退货(默认)，confirmMinusBack = 确认-退货
     * qtyMinusDeli = 订单-发货，baseqtyMinusDeli = 基本数量-基本发货数量 */
    private static final String QTY_QTY = "qty";
    /**
     * Single options read one entry column, with null read as zero. The combined options subtract
     * two such columns, so the result can be negative.
     */
    private static final String QTY_BASEQTY = "baseqty";
    private static final String QTY_DELI = "deliqty";
    private static final String QTY_BASEDELI = "basedeliqty";
    private static final String QTY_CONFIRM = "confirmqty";
    private static final String QTY_CONFIRM_BASE = "confirmbaseqty";
    private static final String QTY_BACK = "backqty";
    private static final String QTY_BASEBACK = "basebackqty";
    private static final String QTY_DELI_MINUS_BACK = "deliMinusBack";
    private static final String QTY_CONFIRM_MINUS_BACK = "confirmMinusBack";
    private static final String QTY_QTY_MINUS_DELI = "qtyMinusDeli";
    private static final String QTY_BASEQTY_MINUS_DELI = "baseqtyMinusDeli";

    /** 日期字段候选值(可选) - 交货日期(默认) / 业务时间 / 单据日期 */
    private static final String DATE_DELIVERY = "deliverydate";
    /**
     * The chosen date option also picks the filter and sort column through mapDateColumn, so
     * biztime and bizdate work on header columns while deliverydate works on the entry column.
     */
    private static final String DATE_BIZTIME = "biztime";
    private static final String DATE_BIZDATE = "bizdate";

    /** 默认字段(不传 fieldConfig 时使用) */
    private static final String DEFAULT_AMOUNT_FIELD = AMOUNT_PRICE_QTY;
    /**
     * These defaults apply when fieldConfig is missing or not an object, or when one of its keys
     * is null or blank.
     */
    private static final String DEFAULT_PRICE_FIELD = PRICE_PRICEANDTAX;
    private static final String DEFAULT_QTY_FIELD = QTY_DELI_MINUS_BACK;
    private static final String DEFAULT_DATE_FIELD = DATE_DELIVERY;

    /**
     * The order of steps matters. Config, field config and date range are validated before the
     * query, so bad input returns 110010, 110011 or 110012 without reaching the database. A query
     * failure returns 110003. A failure while attaching delivery plans is ignored, and the main
     * data is still returned.
     */
    @ApiPostMapping("querySaleorderByConfig")
    public CustomApiResult<String> querySaleorderByConfig(
            @ApiParam("查询配置 JSON，包含 fieldConfig / dateRange / filters，详见接口文档") String configJson) {

        // 1. 解析配置
        Map<String, Object> configMap;
        try {
            // A null or blank body counts as an empty config. Every section then falls back to its
            // defaults: the current month, the default status, billtype and biztype filters, and
            // the default field choices.
            configMap = (configJson == null || configJson.trim().isEmpty())
                    ? new HashMap<>()
                    : SerializationUtils.fromJsonString(configJson, Map.class);
            // This guards against the parser returning null, so the configMap.get calls below
            // never run on a null map.
            if (configMap == null) {
                configMap = new HashMap<>();
            }
        } catch (Exception e) {
            String msg = String.format(
                    ResManager.loadKDString("查询配置 JSON 解析失败：%1$s", "MdsQuerySaleorderService_10", "mmc-mds-webapi", new Object[0]),
                    e.getMessage());
            return CustomApiResult.fail("mmc.110010", msg);
        }

        // 2. 字段配置
        FieldConfig fieldCfg;
        try {
            // asMap gives null when fieldConfig is missing or not an object, and parseFieldConfig
            // then returns all defaults. Only an unsupported option value throws.
            fieldCfg = parseFieldConfig(asMap(configMap.get("fieldConfig")));
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.110011", ex.getMessage());
        }

        // 3. 时间区间
        Date[] range;
        try {
            // A missing or non-object dateRange means the current month. An unreadable date, or
            // begin later than end, throws and becomes code 110012.
            range = parseDateRange(asMap(configMap.get("dateRange")));
        } catch (IllegalArgumentException ex) {
            return CustomApiResult.fail("mmc.110012", ex.getMessage());
        }

        // 4. 构造过滤
        Map<String, Object> filterMap = asMap(configMap.get("filters"));
        List<QFilter> qFilters = new ArrayList<>(16);

        // 4.1 单据状态(默认 C 或 B。若传 [] 表示不加单据状态过滤，传非空则按传入值 in 过滤)
        // 默认走 or 组合: billstatus=C or closestatus=B
        if (filterMap != null && filterMap.containsKey("billStatuses")) {
            // The key is present here. Values are trimmed and blanks dropped, and if nothing
            // remains (for example [] or [" "]) no billstatus condition is added at all, unlike
            // the absent-key default below.
            List<String> billStatuses = readStringList(filterMap, "billStatuses");
            if (!billStatuses.isEmpty()) {
                qFilters.add(new QFilter("billstatus", "in", billStatuses));
            }
        } else {
            // This is the default when billStatuses is absent. It is one OR filter, so an order
            // passes on billstatus C or closestatus B, and the whole OR is ANDed with every other
            // entry in qFilters.
            QFilter statusOr = new QFilter("billstatus", "=", BILLSTATUS_AUDITED)
                    .or(new QFilter("closestatus", "=", CLOSESTATUS_CLOSED));
            qFilters.add(statusOr);
        }
        if (filterMap != null && filterMap.containsKey("closeStatuses")) {
            // closeStatuses has no default. A non-empty list adds an IN on closestatus that is
            // ANDed with the status condition above, so combining it with the default OR narrows
            // the result rather than widening it.
            List<String> closeStatuses = readStringList(filterMap, "closeStatuses");
            if (!closeStatuses.isEmpty()) {
                qFilters.add(new QFilter("closestatus", "in", closeStatuses));
            }
        }

        // 4.2 行关闭 / 行终止（分录级；只有传入非空才过滤，传 [] 表示不过滤，和其他字段保持一致）
        if (filterMap != null && filterMap.containsKey("rowCloseStatuses")) {
            // These conditions are on entry columns, so they decide which entry rows come back,
            // not only which orders. An absent key, [] or blank-only values add nothing.
            List<String> rowCloseStatuses = readStringList(filterMap, "rowCloseStatuses");
            if (!rowCloseStatuses.isEmpty()) {
                qFilters.add(new QFilter("billentry.rowclosestatus", "in", rowCloseStatuses));
            }
        }
        if (filterMap != null && filterMap.containsKey("rowTerminateStatuses")) {
            List<String> rowTerminateStatuses = readStringList(filterMap, "rowTerminateStatuses");
            if (!rowTerminateStatuses.isEmpty()) {
                qFilters.add(new QFilter("billentry.rowterminatestatus", "in", rowTerminateStatuses));
            }
        }

        // 4.3 单据类型(默认 sm_SalesOrder_STD_BT_S。若传 [] 表示不加单据类型过滤，传非空则按传入值过滤)
        List<String> billtypeNums = readStringList(filterMap, "billtypeNumbers");
        // 显式传空数组 => 明确表示不过滤单据类型；未传 key => 走默认值
        boolean billtypeExplicitEmpty = (filterMap != null && filterMap.containsKey("billtypeNumbers") && billtypeNums.isEmpty());
        // The default applies only when the key is absent. For example, an absent key gives IN
        // (sm_SalesOrder_STD_BT_S), [] or [" "] give no billtype condition, and ["X"] gives IN
        // (X).
        if (billtypeNums.isEmpty() && !billtypeExplicitEmpty) {
            billtypeNums.add(DEFAULT_BILLTYPE_NUMBER);
        }
        if (!billtypeNums.isEmpty()) {
            qFilters.add(new QFilter("billtype.number", "in", billtypeNums));
        }

        // 4.4 业务类型(默认 210。若传 [] 表示不加业务类型过滤，传非空则按传入值过滤)
        List<String> biztypeNums = readStringList(filterMap, "biztypeNumbers");
        // biztypeNumbers follows the same present/absent rule as billtype: an absent key gives IN
        // (210), and [] removes the biztype condition.
        boolean biztypeExplicitEmpty = (filterMap != null && filterMap.containsKey("biztypeNumbers") && biztypeNums.isEmpty());
        if (biztypeNums.isEmpty() && !biztypeExplicitEmpty) {
            biztypeNums.add(DEFAULT_BIZTYPE_NUMBER);
        }
        if (!biztypeNums.isEmpty()) {
            qFilters.add(new QFilter("biztype.number", "in", biztypeNums));
        }

        // 4.5 时间区间(按配置的日期字段过滤)
        // 单据头用 biztime/bizdate，分录用 billentry.deliverydate
        String dateColumn = mapDateColumn(fieldCfg.dateField);
        // Both bounds are inclusive. A date-only end is moved to 23:59:59.999 by parseEndOfDay, so
        // the whole last day is covered.
        qFilters.add(new QFilter(dateColumn, ">=", range[0]));
        qFilters.add(new QFilter(dateColumn, "<=", range[1]));

        // 4.6 字符串 / 基础资料字段列表(单号/组织/客户/追踪号/物料/项目/WBS/货主等)
        appendStringInFilter(qFilters, filterMap, "billNoes", "billno");
        appendBaseDataFilter(qFilters, filterMap, "saleorgNumbers", "org.number");
        appendBaseDataFilter(qFilters, filterMap, "customerNumbers", "customer.number");
        appendStringInFilter(qFilters, filterMap, "trackNumbers", "billentry.tracknumber");
        appendBaseDataFilter(qFilters, filterMap, "materialNumbers", "billentry.material.masterid.number");
        // Material names are matched as substrings with LIKE, and several names are ORed together.
        // All other keys in this block use exact IN matches.
        appendStringLikeFilter(qFilters, filterMap, "materialNames", "billentry.material.masterid.name");
        appendStringInFilter(qFilters, filterMap, "projectNos", "billentry.project.number");
        appendStringInFilter(qFilters, filterMap, "wbsNumbers", "billentry.wbs.number");
        appendBaseDataFilter(qFilters, filterMap, "ownerNumbers", "billentry.owner.number");

        // 5. 查询销售订单(单据头 + 分录字段)
        DynamicObjectCollection coll;
        try {
            // One query returns header and entry columns together, so the same header id can
            // appear on several rows. assembleResult merges those rows.
            coll = QueryServiceHelper.query(
                    ENTITY_KEY,
                    fieldCfg.buildSelectFields(),
                    qFilters.toArray(new QFilter[0]),
                    dateColumn + " asc");

        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("查询销售订单失败：%1$s", "MdsQuerySaleorderService_3", "mmc-mds-webapi", new Object[0]), e.getMessage());
            return CustomApiResult.fail("mmc.110003", msg);
        }

        // With no matching rows this still returns a map, with totalCount 0 and an empty data
        // list.
        Map<String, Object> resultMap = assembleResult(coll, fieldCfg);

        // 附加交货计划信息
        try {
            // This must run after assembly because it reads the header ids from resultMap.data and
            // writes deliverPlans into those same order maps.
            attachDeliverPlans(resultMap);
        } catch (Exception ignore) {
            // 关联查询失败不影响主数据返回
        }

        return buildSuccess(resultMap);
    }

    // ======================================================================
    // 字段配置 holder
    // ======================================================================
    private static class FieldConfig {
        /**
         * Each field starts at its default and is replaced only by a value pickOption accepted.
         * The switches below therefore see only the listed constants when the config comes through
         * parseFieldConfig.
         */
        String amountField = DEFAULT_AMOUNT_FIELD;
        String priceField  = DEFAULT_PRICE_FIELD;
        String qtyField    = DEFAULT_QTY_FIELD;
        String dateField   = DEFAULT_DATE_FIELD;

        /** 查询字段(单据头 + 分录) */
        String buildSelectFields() {
            // The select list does not depend on the configuration. Every column that the read
            // methods or assembleResult may read is always selected, so switching amountField or
            // qtyField never needs a different select.
            StringBuilder sb = new StringBuilder(512);
            // ---- 单据头基本信息 ----
            sb.append("id,billno,biztime,bizdate,billstatus,closestatus,cancelstatus,");
            // ---- 组织 / 销售团队 / 销售员 ----
            sb.append("org,org.number,");
            sb.append("dept,dept.number,dept.name,");
            sb.append("operatorgroup,operatorgroup.number,operatorgroup.name,");
            sb.append("operator,operator.operatornumber,operator.operatorname,");
            // ---- 客户 / 收货客户 / 结算币种 ----
            sb.append("customer,customer.number,");
            sb.append("reccustomer,reccustomer.number,reccustomer.name,");
            sb.append("settlecurrency,settlecurrency.number,settlecurrency.name,istax,");
            // ---- 单据类型 / 业务类型 ----
            sb.append("billtype,billtype.number,biztype,biztype.number,");
            // ---- 分录行 ID / 物料 ----
            sb.append("billentry.id,billentry.material,");
            sb.append("billentry.material.masterid,");
            sb.append("billentry.material.masterid.number,billentry.material.masterid.name,");
            sb.append("billentry.material.masterid.modelnum,");
            sb.append("billentry.material.masterid.group,billentry.material.masterid.group.number,billentry.material.masterid.group.name,");
            // ---- 行类型 / 辅助属性 / 追踪号 ----
            sb.append("billentry.linetype,billentry.linetype.number,billentry.linetype.name,");
            sb.append("billentry.auxpty,");
            sb.append("billentry.tracknumber,");
            // ---- 项目 / WBS / 货主 / 产品线 ----
            sb.append("billentry.project,billentry.project.number,billentry.project.name,");
            sb.append("billentry.wbs,billentry.wbs.number,billentry.wbs.name,");
            sb.append("billentry.owner,billentry.owner.number,billentry.owner.name,");
            sb.append("billentry.productline,billentry.productline.number,billentry.productline.name,");
            // ---- 行级状态 ----
            sb.append("billentry.rowclosestatus,billentry.rowterminatestatus,");
            // ---- 来源单据 / 合同 ----
            sb.append("billentry.srcbillnumber,");
            sb.append("billentry.conbillnumber,billentry.conbillrownum,");
            // ---- 发货/结算组织 ----
            sb.append("billentry.e_stockorg,billentry.e_stockorg.number,billentry.e_stockorg.name,");
            sb.append("billentry.entrysettleorg,billentry.entrysettleorg.number,billentry.entrysettleorg.name,");
            // ---- 单位 / 数量 ----
            sb.append("billentry.unit,billentry.unit.number,billentry.unit.name,");
            sb.append("billentry.qty,billentry.baseqty,");
            sb.append("billentry.auxunit,billentry.auxunit.number,billentry.auxunit.name,billentry.auxqty,");
            sb.append("billentry.baseunit,billentry.baseunit.number,billentry.baseunit.name,");
            sb.append("billentry.deliqty,billentry.basedeliqty,");
            sb.append("billentry.confirmqty,billentry.confirmbaseqty,");
            sb.append("billentry.backqty,billentry.basebackqty,");
            // ---- 价格 ----
            sb.append("billentry.price,billentry.priceandtax,");
            // ---- 金额(4 个) ----
            sb.append("billentry.amount,billentry.curamount,billentry.amountandtax,billentry.curamountandtax,");
            // ---- 日期 ----
            sb.append("billentry.deliverydate");
            return sb.toString();
        }

        /** 金额(按 amountField 动态取) */
        BigDecimal readAmount(DynamicObject row) {
            // The four direct options read a single amount column, with null read as zero.
            // priceMultiplyQty, or any other value, falls through to readPrice × readQty. With the
            // defaults, priceandtax 5, deliqty 10 and backqty 2 give 5 × (10 − 2) = 40.
            switch (this.amountField) {
                case AMOUNT_AMOUNT:
                    return nullToZero(row.getBigDecimal("billentry.amount"));
                case AMOUNT_CURAMOUNT:
                    return nullToZero(row.getBigDecimal("billentry.curamount"));
                case AMOUNT_AMOUNT_TAX:
                    return nullToZero(row.getBigDecimal("billentry.amountandtax"));
                case AMOUNT_CURAMOUNT_TAX:
                    return nullToZero(row.getBigDecimal("billentry.curamountandtax"));
                case AMOUNT_PRICE_QTY:
                default:
                    return readPrice(row).multiply(readQty(row));
            }
        }

        /**
         * Both tax price options read billentry.priceandtax. The default branch returns zero,
         * which would also make a priceMultiplyQty amount zero.
         */
        BigDecimal readPrice(DynamicObject row) {
            switch (this.priceField) {
                case PRICE_PRICE:
                    return nullToZero(row.getBigDecimal("billentry.price"));
                case PRICE_TAXPRICE:
                case PRICE_PRICEANDTAX:
                    return nullToZero(row.getBigDecimal("billentry.priceandtax"));
                default:
                    return BigDecimal.ZERO;
            }
        }

        /** 数量(按 qtyField 动态取) */
        BigDecimal readQty(DynamicObject row) {
            // Nulls become zero before any subtraction, so a row with no deliveries still gets a
            // number. Results can be negative: with deliMinusBack, deliqty 3 and backqty 5 give
            // −2.
            switch (this.qtyField) {
                // ---- 单量 ----
                case QTY_QTY:
                    return nullToZero(row.getBigDecimal("billentry.qty"));
                case QTY_BASEQTY:
                    return nullToZero(row.getBigDecimal("billentry.baseqty"));

                // ---- 发货量 ----
                case QTY_DELI:
                    return nullToZero(row.getBigDecimal("billentry.deliqty"));
                case QTY_BASEDELI:
                    return nullToZero(row.getBigDecimal("billentry.basedeliqty"));

                // ---- 确认量 ----
                case QTY_CONFIRM:
                    return nullToZero(row.getBigDecimal("billentry.confirmqty"));
                case QTY_CONFIRM_BASE:
                    return nullToZero(row.getBigDecimal("billentry.confirmbaseqty"));

                // ---- 退货量 ----
                case QTY_BACK:
                    return nullToZero(row.getBigDecimal("billentry.backqty"));
                case QTY_BASEBACK:
                    return nullToZero(row.getBigDecimal("billentry.basebackqty"));

                // ---- 组合量 ----
                case QTY_DELI_MINUS_BACK:
                    return nullToZero(row.getBigDecimal("billentry.deliqty"))
                            .subtract(nullToZero(row.getBigDecimal("billentry.backqty")));
                case QTY_CONFIRM_MINUS_BACK:
                    return nullToZero(row.getBigDecimal("billentry.confirmqty"))
                            .subtract(nullToZero(row.getBigDecimal("billentry.backqty")));

                case QTY_QTY_MINUS_DELI:
                    // 订单-发货
                    return nullToZero(row.getBigDecimal("billentry.qty"))
                            .subtract(nullToZero(row.getBigDecimal("billentry.deliqty")));
                case QTY_BASEQTY_MINUS_DELI:
                    // 基本数量-基本发货数量
                    return (nullToZero(row.getBigDecimal("billentry.baseqty")))
                            .subtract(nullToZero(row.getBigDecimal("billentry.basedeliqty")));

                default:
                    return BigDecimal.ZERO;
            }
        }

        /**
         * This must stay in step with mapDateColumn, so the date reported for an entry comes from
         * the same column used to filter and sort it. An unknown value falls back to
         * billentry.deliverydate in both.
         */
        Date readDate(DynamicObject row) {
            if (DATE_BIZTIME.equals(this.dateField)) {
                return row.getDate("biztime");
            } else if (DATE_BIZDATE.equals(this.dateField)) {
                return row.getDate("bizdate");
            } else {
                return row.getDate("billentry.deliverydate");
            }
        }
    }

    /** 日期字段映射为数据库列名 */
    private static String mapDateColumn(String dateField) {
        // Null or unknown input maps to the entry delivery date column, which matches the fallback
        // in readDate.
        if (DATE_BIZTIME.equals(dateField)) return "biztime";
        if (DATE_BIZDATE.equals(dateField)) return "bizdate";
        return "billentry.deliverydate";
    }

    // ======================================================================
    // 解析 fieldConfig
    // ======================================================================
    private FieldConfig parseFieldConfig(Map<String, Object> fieldMap) {
        // An absent, non-object or empty fieldConfig returns all four defaults unchanged.
        FieldConfig cfg = new FieldConfig();
        if (fieldMap == null || fieldMap.isEmpty()) {
            return cfg;
        }

        // Each key is resolved on its own, and a missing key keeps its default. One unsupported
        // value throws IllegalArgumentException, which the endpoint returns as code 110011.
        cfg.amountField = pickOption(fieldMap.get("amountField"), DEFAULT_AMOUNT_FIELD,
                AMOUNT_PRICE_QTY, AMOUNT_AMOUNT, AMOUNT_CURAMOUNT, AMOUNT_AMOUNT_TAX, AMOUNT_CURAMOUNT_TAX);

        cfg.priceField = pickOption(fieldMap.get("priceField"), DEFAULT_PRICE_FIELD,
                PRICE_PRICE, PRICE_TAXPRICE, PRICE_PRICEANDTAX);

        cfg.qtyField = pickOption(fieldMap.get("qtyField"), DEFAULT_QTY_FIELD,
                QTY_QTY, QTY_BASEQTY,
                QTY_DELI, QTY_BASEDELI,
                QTY_CONFIRM, QTY_CONFIRM_BASE,
                QTY_BACK, QTY_BASEBACK,
                QTY_DELI_MINUS_BACK, QTY_CONFIRM_MINUS_BACK,
                QTY_QTY_MINUS_DELI, QTY_BASEQTY_MINUS_DELI);

        cfg.dateField = pickOption(fieldMap.get("dateField"), DEFAULT_DATE_FIELD,
                DATE_DELIVERY, DATE_BIZTIME, DATE_BIZDATE);

        return cfg;
    }

    /** 挑选枚举值(不区分大小写) */
    private String pickOption(Object value, String defaultVal, String... allowed) {
        // Null or whitespace-only input means the default. Otherwise the trimmed text is matched
        // case-insensitively and the constant is returned, so " DELIMINUSBACK " becomes
        // deliMinusBack. Non-string JSON values are compared through toString, and no match throws
        // with the trimmed text in the message.
        if (value == null) {
            return defaultVal;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return defaultVal;
        }
        for (String opt : allowed) {
            if (opt.equalsIgnoreCase(s)) {
                return opt;
            }
        }
        throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("不支持的字段配置值：%1$s", "MdsQuerySaleorderService_11", "mmc-mds-webapi", new Object[0]), s));
    }

    // ======================================================================
    // 解析时间区间
    // ======================================================================
    private Date[] parseDateRange(Map<String, Object> rangeMap) {
        // An absent, non-object or empty dateRange yields the whole current month.
        if (rangeMap == null || rangeMap.isEmpty()) {
            return currentMonthRange();
        }
        Object beginObj = rangeMap.get("begin");
        Object endObj   = rangeMap.get("end");

        Date begin, end;
        // When only one bound is given, the missing one comes from the current month. For example,
        // with only end given, begin is the first day of this month at 00:00:00.000.
        if (beginObj == null || endObj == null) {
            Date[] month = currentMonthRange();
            begin = beginObj != null ? parseInputDate(beginObj.toString().trim()) : month[0];
            end   = endObj   != null ? parseEndOfDay(endObj.toString().trim())    : month[1];
        } else {
            // 都传了:简单日期补齐首尾时分秒
            begin = parseInputDate(beginObj.toString().trim());
            end   = parseEndOfDay(endObj.toString().trim());
        }
        // The parse helpers return null for text matching neither pattern, and that null surfaces
        // here as the format error.
        if (begin == null || end == null) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("日期范围 begin/end 格式不正确，请使用 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss。",
                            "MdsQuerySaleorderService_12", "mmc-mds-webapi", new Object[0]));
        }

        // Equal bounds are allowed; only begin strictly after end is rejected. A lone end that
        // falls before the first day of the current month fails at this check, because begin was
        // filled in from the month.
        if (begin.after(end)) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("日期范围 begin 不能晚于 end。",
                            "MdsQuerySaleorderService_13", "mmc-mds-webapi", new Object[0]));
        }
        return new Date[]{begin, end};
    }

    private Date[] currentMonthRange() {
        // This uses the JVM default time zone. The calendar is set to the first day of this month
        // at 00:00:00.000, moved forward one month, then back 1 ms, which lands on the last day at
        // 23:59:59.999. Calendar handles the differing month lengths.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date begin = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        Date end = cal.getTime();
        return new Date[]{begin, end};
    }

    // ======================================================================
    // 过滤条件拼装
    // ======================================================================
    private void appendBaseDataFilter(List<QFilter> qFilters, Map<String, Object> filterMap, String key, String column) {
        // This behaves the same as appendStringInFilter: it adds one IN condition only when at
        // least one non-blank value exists.
        List<String> values = readStringList(filterMap, key);
        if (!values.isEmpty()) {
            qFilters.add(new QFilter(column, "in", values));
        }
    }

    private void appendStringInFilter(List<QFilter> qFilters, Map<String, Object> filterMap, String key, String column) {
        List<String> values = readStringList(filterMap, key);
        if (!values.isEmpty()) {
            qFilters.add(new QFilter(column, "in", values));
        }
    }

    private void appendStringLikeFilter(List<QFilter> qFilters, Map<String, Object> filterMap, String key, String column) {
        // One value adds a single LIKE '%v%'. Several values are chained with or() into one
        // filter, which is still ANDed with the others. For example, ["bolt","nut"] gives name
        // like %bolt% or name like %nut%.
        List<String> values = readStringList(filterMap, key);
        if (values.isEmpty()) {
            return;
        }
        if (values.size() == 1) {
            qFilters.add(new QFilter(column, "like", "%" + values.get(0) + "%"));
            return;
        }
        QFilter or = null;
        for (String v : values) {
            QFilter cur = new QFilter(column, "like", "%" + v + "%");
            or = (or == null) ? cur : or.or(cur);
        }
        qFilters.add(or);
    }

    /**
     * 读取字段:
     *   - 可传单个值或集合
     *   - 传 []   => 空列表(由调用方判定是否 "显式不过滤")
     *   - 不传    => 空列表(由调用方走默认值/不过滤)
     *   - 传非空  => 对应值(去除首尾空白,忽略空值)
     */
    private List<String> readStringList(Map<String, Object> filterMap, String key) {
        // This always returns a new mutable list and never null, so callers can test isEmpty and
        // add defaults without null checks.
        List<String> result = new ArrayList<>();
        if (filterMap == null) {
            return result;
        }
        Object v = filterMap.get(key);
        if (v == null) {
            return result;
        }
        // A JSON array arrives as a Collection, and a single scalar is accepted as a one-item
        // list. Null elements and blank strings are dropped, so ["", null] reads the same as [].
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o == null) {
                    continue;
                }
                String s = o.toString().trim();
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        } else {
            String s = v.toString().trim();
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    /** 安全转 Map(非 Map 类型返回 null) */
    private Map<String, Object> asMap(Object obj) {
        // Any non-map value, including a list or a string, comes back as null, which sends callers
        // down their default or no-filter path.
        return (obj instanceof Map) ? (Map<String, Object>) obj : null;
    }

    // ======================================================================
    // 组装结果
    // ======================================================================
    private Map<String, Object> assembleResult(DynamicObjectCollection coll, FieldConfig cfg) {
        // The LinkedHashMap keeps orders in first-seen order, which follows the query's ascending
        // date sort. When sorting on the entry date, an order is placed by its earliest returned
        // entry.
        Map<Object, Map<String, Object>> headMap = new LinkedHashMap<>(coll.size());

        for (DynamicObject obj : coll) {
            Object headId = obj.get("id");
            Map<String, Object> row = headMap.get(headId);
            // Header fields are copied only from the first row seen for an id. Later rows of the
            // same order only add entries.
            if (row == null) {
                row = new HashMap<>(16);

                // ---- 单据头公共信息 ----
                row.put("id", headId);
                row.put("billno", obj.getString("billno"));
                row.put("biztime", obj.getDate("biztime"));
                row.put("bizdate", obj.getDate("bizdate"));
                row.put("billstatus", obj.getString("billstatus"));
                row.put("closestatus", obj.getString("closestatus"));
                row.put("cancelstatus", obj.getString("cancelstatus"));

                // ---- 组织 / 部门 / 销售组 / 销售员 ----
                row.put("saleorg", obj.get("org"));
                row.put("saleorgNumber", obj.getString("org.number"));
                row.put("saledept", obj.get("dept"));
                row.put("saledeptNumber", obj.getString("dept.number"));
                row.put("saledeptName", obj.getString("dept.name"));
                row.put("salegroup", obj.get("operatorgroup"));
                row.put("salegroupNumber", obj.getString("operatorgroup.number"));
                row.put("salegroupName", obj.getString("operatorgroup.name"));
                row.put("salesman", obj.get("operator"));
                row.put("salesmanNumber", obj.getString("operator.operatornumber"));
                row.put("salesmanName", obj.getString("operator.operatorname"));

                // ---- 客户 / 收货客户 ----
                row.put("customer", obj.get("customer"));
                row.put("customerNumber", obj.getString("customer.number"));
                row.put("receiver", obj.get("reccustomer"));
                row.put("receiverNumber", obj.getString("reccustomer.number"));
                row.put("receiverName", obj.getString("reccustomer.name"));

                // ---- 结算币种 / 是否含税 ----
                row.put("settleCurrency", obj.get("settlecurrency"));
                row.put("settleCurrencyNumber", obj.getString("settlecurrency.number"));
                row.put("settleCurrencyName", obj.getString("settlecurrency.name"));
                row.put("istax", obj.getBoolean("istax"));

                // ---- 单据类型 / 业务类型 ----
                row.put("billtype", obj.get("billtype"));
                row.put("billtypeNumber", obj.getString("billtype.number"));
                row.put("biztype", obj.get("biztype"));
                row.put("biztypeNumber", obj.getString("biztype.number"));

                // Every order gets an entries list when its header is first seen. An order whose
                // returned rows all lack a material still appears, with an empty list.
                row.put("entries", new ArrayList<Map<String, Object>>());
                headMap.put(headId, row);
            }

            // ---- 分录:material 为空的行跳过 ----
            Object materialId = obj.get("billentry.material");
            // A row with a null material adds no entry, but it has already created or reused the
            // order header above.
            if (materialId != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> entries = (List<Map<String, Object>>) row.get("entries");
                Map<String, Object> entry = new HashMap<>(16);

                // 物料基本信息
                entry.put("entryId", obj.get("billentry.id"));
                entry.put("materialId", materialId);
                entry.put("materialNumber", obj.getString("billentry.material.masterid.number"));
                entry.put("materialName", obj.getString("billentry.material.masterid.name"));
                entry.put("materialModel", obj.getString("billentry.material.masterid.modelnum"));
                entry.put("materialGroup", obj.get("billentry.material.masterid.group"));
                entry.put("materialGroupNumber", obj.getString("billentry.material.masterid.group.number"));
                entry.put("materialGroupName", obj.getString("billentry.material.masterid.group.name"));

                // 行属性
                entry.put("lineType", obj.get("billentry.linetype"));
                entry.put("lineTypeNumber", obj.getString("billentry.linetype.number"));
                entry.put("lineTypeName", obj.getString("billentry.linetype.name"));
                entry.put("auxProperty", obj.get("billentry.auxpty"));
                entry.put("trackNumber", obj.getString("billentry.tracknumber"));

                // 单位 / 数量
                entry.put("unit", obj.get("billentry.unit"));
                entry.put("unitNumber", obj.getString("billentry.unit.number"));
                entry.put("unitName", obj.getString("billentry.unit.name"));
                // The raw quantity, price and amount columns are returned with nulls turned into
                // zero, next to the configured values further down.
                entry.put("orderQty", nullToZero(obj.getBigDecimal("billentry.qty")));
                entry.put("auxUnit", obj.get("billentry.auxunit"));
                entry.put("auxUnitNumber", obj.getString("billentry.auxunit.number"));
                entry.put("auxUnitName", obj.getString("billentry.auxunit.name"));
                entry.put("auxQty", nullToZero(obj.getBigDecimal("billentry.auxqty")));
                entry.put("baseUnit", obj.get("billentry.baseunit"));
                entry.put("baseUnitNumber", obj.getString("billentry.baseunit.number"));
                entry.put("baseUnitName", obj.getString("billentry.baseunit.name"));
                entry.put("baseQty", nullToZero(obj.getBigDecimal("billentry.baseqty")));

                // 价格 / 金额
                entry.put("unitPrice", nullToZero(obj.getBigDecimal("billentry.price")));
                entry.put("taxUnitPrice", nullToZero(obj.getBigDecimal("billentry.priceandtax")));
                entry.put("billAmount", nullToZero(obj.getBigDecimal("billentry.amount")));
                entry.put("billCurAmount", nullToZero(obj.getBigDecimal("billentry.curamount")));
                entry.put("billAmountAndTax", nullToZero(obj.getBigDecimal("billentry.amountandtax")));
                entry.put("billCurAmountAndTax", nullToZero(obj.getBigDecimal("billentry.curamountandtax")));

                // 项目 / WBS / 产品线 / 货主
                entry.put("project", obj.get("billentry.project"));
                entry.put("projectNumber", obj.getString("billentry.project.number"));
                entry.put("projectName", obj.getString("billentry.project.name"));
                entry.put("wbs", obj.get("billentry.wbs"));
                entry.put("wbsNumber", obj.getString("billentry.wbs.number"));
                entry.put("wbsName", obj.getString("billentry.wbs.name"));
                entry.put("productLine", obj.get("billentry.productline"));
                entry.put("productLineNumber", obj.getString("billentry.productline.number"));
                entry.put("productLineName", obj.getString("billentry.productline.name"));
                entry.put("owner", obj.get("billentry.owner"));
                entry.put("ownerNumber", obj.getString("billentry.owner.number"));
                entry.put("ownerName", obj.getString("billentry.owner.name"));

                // 行级状态
                entry.put("rowCloseStatus", obj.getString("billentry.rowclosestatus"));
                entry.put("rowTerminateStatus", obj.getString("billentry.rowterminatestatus"));

                // 来源信息
                entry.put("srcBillNumber", obj.getString("billentry.srcbillnumber"));
                entry.put("contractNumber", obj.getString("billentry.conbillnumber"));
                entry.put("contractRowNumber", obj.getString("billentry.conbillrownum"));

                // 发货 / 结算组织
                entry.put("deliveryOrg", obj.get("billentry.e_stockorg"));
                entry.put("deliveryOrgNumber", obj.getString("billentry.e_stockorg.number"));
                entry.put("deliveryOrgName", obj.getString("billentry.e_stockorg.name"));
                entry.put("settleOrg", obj.get("billentry.entrysettleorg"));
                entry.put("settleOrgNumber", obj.getString("billentry.entrysettleorg.number"));
                entry.put("settleOrgName", obj.getString("billentry.entrysettleorg.name"));

                // ---- 配置取值(核心派生字段)----
                entry.put("amount", cfg.readAmount(obj));
                entry.put("price", cfg.readPrice(obj));
                entry.put("qty", cfg.readQty(obj));
                entry.put("deliveryDate", cfg.readDate(obj));

                // 字段配置(便于排查)
                entry.put("amountField", cfg.amountField);
                entry.put("priceField", cfg.priceField);
                entry.put("qtyField", cfg.qtyField);
                entry.put("dateField", cfg.dateField);

                entries.add(entry);
            }
        }

        // headMap 按单据 id 分组，扁平化为 List
        List<Map<String, Object>> dataList = new ArrayList<>(headMap.values());

        Map<String, Object> resultMap = new HashMap<>(2);
        // totalCount is the number of distinct orders, not the number of entry rows.
        resultMap.put("totalCount", dataList.size());
        resultMap.put("data", dataList);
        return resultMap;
    }

    // ======================================================================
    // 附加交货计划信息
    // ======================================================================
    @SuppressWarnings("unchecked")
    private void attachDeliverPlans(Map<String, Object> resultMap) {
        Object dataObj = resultMap.get("data");
        if (!(dataObj instanceof List)) {
            return;
        }
        // The cast is safe within this class, since assembleResult stores an ArrayList of order
        // maps under data.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataObj;
        if (dataList.isEmpty()) {
            return;
        }

        // 1. 收集 headId 列表
        List<Object> headIds = new ArrayList<>(dataList.size());
        for (Map<String, Object> row : dataList) {
            Object id = row.get("id");
            if (id != null) {
                headIds.add(id);
            }
        }
        if (headIds.isEmpty()) {
                return;
        }

        // 2. 查询交货计划分录(orderdeliverentry)
        String selectFields = "id,"
                + "orderdeliverentry.d_plandate,"
                + "orderdeliverentry.d_plandeliverydate,"
                + "orderdeliverentry.d_planqty,"
                + "orderdeliverentry.d_actdeliverydate,"
                + "orderdeliverentry.d_actqty,"
                + "orderdeliverentry.d_planunit,"
                + "orderdeliverentry.d_planunit.number,"
                + "orderdeliverentry.d_planunit.name";

        // This query filters only by the collected ids, so the plans are not narrowed by the main
        // filters or the date range. An exception here reaches the endpoint, which ignores it, and
        // then no order gets a deliverPlans key.
        DynamicObjectCollection planColl = QueryServiceHelper.query(
                ENTITY_KEY,
                selectFields,
                new QFilter[]{
                        new QFilter("id", "in", headIds)
                });

        // 3. 按 headId 分组(用 LinkedHashMap 保留订单顺序)
        Map<Object, List<Map<String, Object>>> planMap = new LinkedHashMap<>();
        for (DynamicObject obj : planColl) {
            Object headId = obj.get("id");
            // 跳过字段全为空的分录行
            Date planDate = obj.getDate("orderdeliverentry.d_plandate");
            Date planDeliveryDate = obj.getDate("orderdeliverentry.d_plandeliverydate");
            Date actDeliveryDate = obj.getDate("orderdeliverentry.d_actdeliverydate");
            BigDecimal planQty = nullToZero(obj.getBigDecimal("orderdeliverentry.d_planqty"));
            BigDecimal actQty = nullToZero(obj.getBigDecimal("orderdeliverentry.d_actqty"));
            // A plan row whose three dates are null and whose two quantities are zero is skipped,
            // even if it has a plan unit.
            if (planDate == null && planDeliveryDate == null && actDeliveryDate == null
                    && planQty.signum() == 0 && actQty.signum() == 0) {
                continue;
            }
            Map<String, Object> plan = new HashMap<>(8);
            plan.put("requireDate", planDate);
            plan.put("planDeliveryDate", planDeliveryDate);
            plan.put("planQty", planQty);
            plan.put("actDeliveryDate", actDeliveryDate);
            plan.put("actQty", actQty);
            plan.put("planUnit", obj.get("orderdeliverentry.d_planunit"));
            plan.put("planUnitNumber", obj.getString("orderdeliverentry.d_planunit.number"));
            plan.put("planUnitName", obj.getString("orderdeliverentry.d_planunit.name"));
            // Plans are appended in the order the query returns them, grouped under their header
            // id.
            planMap.computeIfAbsent(headId, k -> new ArrayList<>()).add(plan);
        }

        // 4. 为每个订单挂载 deliverPlans(无数据挂空数组,保持 JSON 结构一致)
        for (Map<String, Object> row : dataList) {
            Object id = row.get("id");
            List<Map<String, Object>> plans = planMap.get(id);
            // An order with no kept plan gets an empty list, so every order carries the
            // deliverPlans key once this step finishes.
            row.put("deliverPlans", plans != null ? plans : new ArrayList<>());
        }
    }

    private CustomApiResult<String> buildSuccess(Map<String, Object> resultMap) {
        // The whole result map, including nested entries and plans, is serialized into one JSON
        // string, with Date and BigDecimal values rendered by SerializationUtils.
        String json = SerializationUtils.toJsonString(resultMap);
        return CustomApiResult.success(json);
    }

    private static BigDecimal nullToZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** 简单日期(补齐 00:00:00) */
    private Date parseInputDate(String dateStr) {
        // A new formatter is created on every call. The full pattern is tried first, then the
        // date-only pattern, which gives midnight (00:00:00) of that day. Non-lenient parsing
        // rejects out-of-range fields such as month 13 instead of rolling them over.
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
                return null;
            }
        }
    }

    /** 简单日期 end(补齐 23:59:59.999) */
    private Date parseEndOfDay(String dateStr) {
        // A full timestamp is kept exactly as given. A date-only value is moved to 23:59:59.999 of
        // that day, so the inclusive <= filter takes in the whole day.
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
