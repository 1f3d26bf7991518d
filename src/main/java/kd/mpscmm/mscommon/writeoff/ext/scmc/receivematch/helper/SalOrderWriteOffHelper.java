/*
 * Turns write-off records into batched UPDATE parameters for the sales contract table. The list
 * method finds each record's contract through the order of its first entry. It then calls the
 * single-amount overload for every record entry, which appends an (amount, contract id) row under
 * the add or subtract SQL. The result is keyed by the SCM route key so it can be merged with
 * MapUtils.add.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.consts.SalContractConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.consts.SalOrderConst;

/**
 * 销售订单收款匹配：反写销售合同的订单累计收款金额
 */
public class SalOrderWriteOffHelper {

    /**
     * COALESCE treats a null running total as zero, so the first addition still produces a number.
     * The parameter order is the amount, then the contract fid.
     */
    private static final String ADD_SQL = "UPDATE t_conm_salcontract SET forderrecamount = COALESCE(forderrecamount, 0) + ? WHERE fid = ?";

    private static final String SUBTRACT_SQL = "UPDATE t_conm_salcontract SET forderrecamount = COALESCE(forderrecamount, 0) - ? WHERE fid = ?";

    /**
     * 按记录构建反写sql：合同取记录首行订单的首个分录（conbillid，否则来源为合同的srcbillid），
     * 每个记录分录的本次核销金额累加（add）或扣减（subtract）到合同上
     */
    public static Map<String, Map<String, List<Object[]>>> buildOrderBackSql(List<DynamicObject> records, String direction) {
        // One map is shared by all records, so rows for the same statement collect into one batch.
        Map<String, List<Object[]>> sqlLists = new HashMap<>();
        for (DynamicObject record : records) {
            DynamicObjectCollection recordEntrys = record == null ? null : record.getDynamicObjectCollection(SalOrderConst.RECORD_ENTRY);
            if (recordEntrys == null || recordEntrys.isEmpty()) {
                continue;
            }
            // The order is loaded through the first record entry's bill id only, and every entry
            // of the record is credited to the contract found through it.
            DynamicObject order = BusinessDataServiceHelper.loadSingle(recordEntrys.get(0).getLong(SalOrderConst.BILLID), SalOrderConst.SALORDER_DT);
            DynamicObjectCollection orderEntrys = order == null ? null : order.getDynamicObjectCollection(SalOrderConst.BILLENTRY);
            if (orderEntrys == null || orderEntrys.isEmpty()) {
                continue;
            }
            DynamicObject orderEntry = orderEntrys.get(0);
            Long conbillid = orderEntry.getLong(SalOrderConst.CONBILLID);
            // A null or non-positive contract id falls back to the source bill id, but only when
            // the source entity is the contract type. Otherwise the record is skipped.
            if (conbillid == null || conbillid <= 0L) {
                if (!SalContractConst.SALCONTRACT_DT.equals(orderEntry.getString(SalOrderConst.SRCBILLENTITY))) {
                    continue;
                }
                conbillid = orderEntry.getLong(SalOrderConst.SRCBILLID);
                if (conbillid == null || conbillid <= 0L) {
                    continue;
                }
            }
            for (DynamicObject recordEntry : recordEntrys) {
                // The overload returns the same map it is given, so this reassignment keeps the
                // shared map.
                sqlLists = buildOrderBackSql(conbillid, recordEntry.getBigDecimal(SalOrderConst.CURWFAMOUNT), direction, sqlLists);
            }
        }
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>();
        // This runs even when nothing qualified, giving {DBKEY_SCM: {}}. MapUtils.add skips that
        // empty inner map.
        sqlListMaps.put(SalOrderConst.DBKEY_SCM, sqlLists);
        return sqlListMaps;
    }

    /** 追加一条合同订单累计收款金额的反写sql（参数：金额、合同ID） */
    public static Map<String, List<Object[]>> buildOrderBackSql(Long conbillid, BigDecimal amount, String direction,
                                                             Map<String, List<Object[]>> sqlLists) {
        // Any direction other than ADD or SUBTRACT maps to null, and no row is added.
        String sql = SalOrderConst.ADD.equals(direction) ? ADD_SQL : SalOrderConst.SUBTRACT.equals(direction) ? SUBTRACT_SQL : null;
        // signum catches zero at any scale, such as 0.00. Negative amounts are kept and applied as
        // given. Example: ADD, 100 and contract 5 add the row [100, 5] under ADD_SQL.
        if (sql == null || amount == null || amount.signum() == 0) {
            return sqlLists;
        }
        sqlLists.computeIfAbsent(sql, k -> new ArrayList<>()).add(new Object[]{amount, conbillid});
        return sqlLists;
    }
}
