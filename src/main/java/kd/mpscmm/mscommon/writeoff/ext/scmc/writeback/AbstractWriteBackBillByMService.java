/*
 * Turns write-off records into per-record parameter bundles for subclasses that pass the results
 * to another application's service. resolveWFRecords walks every entry row of each record, builds
 * one map per row, and notes which records contain a payable bill. isAPWriteOff answers from that
 * noted set. It therefore gives a meaningful answer only after resolveWFRecords has run on the
 * same instance for that record.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 主辅模板核销记录回写其他应用单据的基类。
 * 每条核销记录的每个分录（一个核销单据行）解析成一条回写明细，由子类交给对方应用的服务。
 */
public abstract class AbstractWriteBackBillByMService {

    protected final static Log logger = LogFactory.getLog(AbstractWriteBackBillByMService.class);

    /**
     * 含应付单（ap_finapbill）的核销记录id
     */
    private final Set<Long> apRecordIds = new HashSet<>(16);

    /**
     * 解析核销记录
     *
     * @return key为核销记录id，value[0]为CommonParam，其disposeList为该记录的回写明细
     */
    protected Map<Long, Object[]> resolveWFRecords(List<DynamicObject> records) {
        // LinkedHashMap keeps the records in input order, so callers get results back in the order
        // they passed them in.
        Map<Long, Object[]> paramMap = new LinkedHashMap<>(records.size());
        for (DynamicObject record : records) {
            Long recordId = record.getLong("id");
            List<Map<String, Object>> disposeList = new ArrayList<>(8);
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                Map<String, Object> dispose = new HashMap<>(16);
                dispose.put("wfrecordid", recordId);
                dispose.put("billtype", entry.getString("e_billtype_id"));
                dispose.put("billid", entry.getLong("e_billid"));
                dispose.put("billentryid", entry.getLong("e_entryid"));
                dispose.put("verifyqty", entry.getBigDecimal("e_wfqty"));
                disposeList.add(dispose);
                // One payable entry is enough to flag the whole record. Repeated payable entries
                // in the same record collapse in the set.
                if ("ap_finapbill".equals(dispose.get("billtype"))) {
                    apRecordIds.add(recordId);
                }
            }
            // The disposal list is wrapped in a CommonParam and placed in a one-element array;
            // value[0] is the only slot that is filled.
            CommonParam ecParam = new CommonParam();
            ecParam.put("disposeList", disposeList);
            paramMap.put(recordId, new Object[]{ecParam});
        }
        return paramMap;
    }

    /**
     * 核销记录是否为应付核销（记录的单据含应付单）
     */
    protected boolean isAPWriteOff(Long recordId) {
        return apRecordIds.contains(recordId);
    }
}
