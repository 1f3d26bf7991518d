/*
 * After a write-off or its reversal ends, this plugin recomputes the verification status and
 * unverified amount of the payable, receivable and revenue-confirmation bills named in the
 * write-off records, and writes them straight to those bills' tables. endWriteBack first calls
 * needHandle, which checks the route key and that the records come from an entity inheriting
 * msmod_mainassisttpl. buildParams then gathers bill ids from each record's header and entry
 * lines, queries the bills' lines summed per id, and picks a status for each bill. flush2DB then
 * runs one batch update per bill entity. preparePropKey names the header and entry bill fields
 * that buildParams reads.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

/**
 * 扩展点-采购应付销售应收核销状态反写
 */
public class WriteBackVerifyStatusPlugin implements IWfEndWriteBackPlugin, IUnWfEndWriteBackPlugin {

    private static final Log logger = LogFactory.getLog(WriteBackVerifyStatusPlugin.class);

    @Override
    public Set<String> handleDbRouteKey() {
        // Only these route keys are processed; needHandle rejects any other key, so the bill
        // tables updated later must be reachable through the route that is passed in.
        return new HashSet<>(Arrays.asList("fi", "ap", "ar"));
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Write-off types for which this plugin is invoked; the ids come from WriteOffTypeIdConst.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH, WriteOffTypeIdConst.HXLB_INVOICE_RED_FLUSH, WriteOffTypeIdConst.HXLB_PURRECEIVE, WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.HXLB_OM_PUR);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        final Map<String, Set<String>> fieldMap = new HashMap<>(4);
        // Both record entities load the same header and entry bill fields, which buildParams reads
        // as billtype_id/billid and e_billtype_id/e_billid.
        fieldMap.put("cal_purwfrecord", new HashSet<>(Arrays.asList("billtype", "billid", "entry.e_billtype", "entry.e_billid")));
        fieldMap.put("cal_salwfrecord", new HashSet<>(Arrays.asList("billtype", "billid", "entry.e_billtype", "entry.e_billid")));
        return fieldMap;
    }

    @Override
    public void endWriteBack(final String DBRouteKey, final List<DynamicObject> records) {
        logger.info("endWriteBack开始:" + DBRouteKey);
        if (!needHandle(DBRouteKey, records)) {
            return;
        }
        logger.info("endWriteBack-开始查询核销状态");
        // An empty map means no bill of the three handled types was found, and flush2DB then
        // executes nothing.
        final Map<String, List<Object[]>> updateParams = buildParams(records);
        logger.info("endWriteBack-核销状态" + updateParams);
        flush2DB(DBRouteKey, updateParams);
        logger.info("endWriteBack-核销状态反写结束");

    }

    private void flush2DB(final String DBRouteKey, final Map<String, List<Object[]>> updateParams) {
        // The route is built from the caller's key, which needHandle has already limited to fi, ap
        // or ar.
        final DBRoute dbRoute = new DBRoute(DBRouteKey);
        for (Map.Entry<String, List<Object[]>> entry : updateParams.entrySet()) {
            final String entity = entry.getKey();
            final List<Object[]> params = entry.getValue();
            updateFiSql(dbRoute, entity, params);
        }
    }

    private void updateFiSql(final DBRoute dbRoute, final String entity, final List<Object[]> params) {
        // Each params array holds status, unverified amount and id in that order, matching the
        // placeholders of the chosen SQL.
        DB.executeBatch(dbRoute, getUpdateSql(entity), params);
    }

    private String getUpdateSql(final String entity) {
        if ("ap_finapbill".equals(entity)) {
            return "update t_ap_finapbill set fverifystatus = ?,funverifyamount = ? where fid = ?";
        }
        if ("ar_finarbill".equals(entity)) {
            return "update t_ar_finarbill set fverifystatus = ?,funverifyamount = ? where fid = ?";
        }
        // Any entity other than the two above falls through to the revenue-confirmation table,
        // whose amount column is funverifyamt rather than funverifyamount; buildParams only
        // produces these three entity keys.
        return "update t_ar_revcfmbill set fverifystatus = ?,funverifyamt = ? where fid = ?";
    }

    private Map<String, List<Object[]>> buildParams(final List<DynamicObject> records) {
        final Map<String, Set<Long>> entity2IdMap = new HashMap<>(4);
        for (DynamicObject record : records) {
            final String entity = record.getString("billtype_id");
            final Long id = record.getLong("billid");
            // Only these three bill types are collected, and bills of other types on the record
            // are ignored. The set drops duplicate ids, so each bill is queried and updated once
            // even if several records name it.
            if ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity) || "ar_revcfmbill".equals(entity)) {
                final Set<Long> ids = entity2IdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                ids.add(id);
            }

            // Entry lines can point to bills other than the header's bill, so they are gathered
            // too.
            final DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
            for (DynamicObject dynamicObject : entry) {
                final String e_entity = dynamicObject.getString("e_billtype_id");
                final Long e_id = dynamicObject.getLong("e_billid");
                if ("ap_finapbill".equals(e_entity) || "ar_finarbill".equals(e_entity) || "ar_revcfmbill".equals(e_entity)) {
                    final Set<Long> ids = entity2IdMap.computeIfAbsent(e_entity, k -> new HashSet<>(16));
                    ids.add(e_id);
                }
            }
        }
        final Map<String, List<Object[]>> resultMap = new HashMap<>(4);
        for (Map.Entry<String, Set<Long>> entry : entity2IdMap.entrySet()) {
            final String entity = entry.getKey();
            final Set<Long> ids = entry.getValue();
            // All ids of one entity share a single in-filter, so each entity costs one query.
            final QFilter filter = new QFilter("id", "in", ids);
            logger.info("endWriteBack-开始查询" + entity + "开始");
            // Lines are grouped by bill id and summed, so quantities and unverified amount are
            // totals across all of that bill's lines.
            try (final DataSet ds =
                         QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                 entity,
                                 getSelects(entity), filter.toArray(), null).groupBy(new String[] {"id"}).sum("unvqty").sum("vqty").sum("unverifyamt").finish();
            ) {
                for (Row row : ds) {
                    final Long id = row.getLong("id");
                    final BigDecimal unvqty = row.getBigDecimal("unvqty");
                    final BigDecimal vqty = row.getBigDecimal("vqty");
                    final BigDecimal unverifyamt = row.getBigDecimal("unverifyamt");
                    // The status is chosen in this order: a zero total unverified quantity means
                    // fully verified; otherwise a non-zero verified quantity means partly
                    // verified; otherwise unverified. Examples: unvqty 0 gives verified; unvqty 5
                    // with vqty 3 gives partial; unvqty 5 with vqty 0 gives unverified.
                    if (unvqty.compareTo(BigDecimal.ZERO) == 0) {
                        final Object[] params = {getVerifyValue(entity), unverifyamt, id};
                        final List<Object[]> list = resultMap.computeIfAbsent(entity, k -> new ArrayList<>(16));
                        list.add(params);
                    } else if (vqty.compareTo(BigDecimal.ZERO) != 0) {
                        final Object[] params = {getPartVerifyValue(entity), unverifyamt, id};
                        final List<Object[]> list = resultMap.computeIfAbsent(entity, k -> new ArrayList<>(16));
                        list.add(params);
                    } else if (vqty.compareTo(BigDecimal.ZERO) == 0) {
                        final Object[] params = {getUnVerifyValue(entity), unverifyamt, id};
                        final List<Object[]> list = resultMap.computeIfAbsent(entity, k -> new ArrayList<>(16));
                        list.add(params);
                    }
                }
            }
            logger.info("endWriteBack-开始查询" + entity + "结束");

        }
        return resultMap;
    }

    /**
     * Payables store coded values 10/20/30 for unverified/partial/verified, while receivables and
     * revenue confirmations store text values. The three status getters must keep the same entity
     * branches.
     */
    private Object getUnVerifyValue(final String entity) {
        if ("ap_finapbill".equals(entity)) {
            //采购应付未核销
            return "10";
        }
        if ("ar_finarbill".equals(entity)) {
            //应收单未核销
            return "unverify";
        }
        // 收入确认单未核销
        return "unverify";
    }
    private Object getPartVerifyValue(final String entity) {
        if ("ap_finapbill".equals(entity)) {
            //采购应付部分核销
            return "20";
        }
        if ("ar_finarbill".equals(entity)) {
            //应收单部分核销
            return "partverify";
        }
        // 收入确认单部分核销
        return "partverify";

    }

    private String getVerifyValue(final String entity) {
        if ("ap_finapbill".equals(entity)) {
            //采购应付完全核销
            return "30";
        }
        if ("ar_finarbill".equals(entity)) {
            //应收单完全核销
            return "verified";
        }
        // 收入确认单完全核销
        return "verified";
    }

    /**
     * The aliases unvqty, vqty and unverifyamt must match the columns summed in buildParams.
     * Payables read their detailentry lines, while the other two bill types read their entry
     * lines.
     */
    private String getSelects(final String entity) {
        if ("ap_finapbill".equals(entity)) {
            return "id,detailentry.unverifyquantity as unvqty,detailentry.verifyquantity as vqty,detailentry.e_unverifyamount as unverifyamt";
        }
        if ("ar_finarbill".equals(entity)) {
            return "id,entry.e_unverifyqty as unvqty,entry.e_verifiedqty as vqty,entry.e_unverifyamt as unverifyamt";
        }
        //收入确认单
        return "id,entry.e_unverifyqty as unvqty,entry.e_verifiedqty as vqty,entry.e_unverifyamt as unverifyamt";
    }

    /**
     * Returns false for other route keys and for null or empty input. Only the first record's
     * entity is inspected, and it stands for the whole list.
     */
    private boolean needHandle(final String DBRouteKey, final List<DynamicObject> records) {
        if (!handleDbRouteKey().contains(DBRouteKey) || records == null || records.isEmpty()) {
            return false;
        }
        final String entity = records.get(0).getDataEntityType().getName();
        // Resolves the entity through its inherit path to its base type, so only record entities
        // derived from msmod_mainassisttpl are handled.
        final MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(EntityMetadataCache.getDataEntityType(entity).getInheritPath());
        if (!"msmod_mainassisttpl".equals(entityType.getName())) {
            return false;
        }
        return true;
    }
}
