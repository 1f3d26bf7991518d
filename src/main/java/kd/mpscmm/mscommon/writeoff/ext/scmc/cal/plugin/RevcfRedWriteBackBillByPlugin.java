/*
 * Writes write-off results for the red-flush write-off type back to the finance receivable side,
 * inside the distributed-transaction write-off hook. The inherited resolveWFRecords splits the
 * records into groups keyed by a Long. For each group, the dispose list is read from the group's
 * first parameter, and every entry is stamped with one freshly generated key and a verify flag.
 * The list is then sent through ECServiceHelper to ArVerifyDisposeECService. Each group makes its
 * own call.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.writeback.AbstractWriteBackBillByMService;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

public class RevcfRedWriteBackBillByPlugin extends AbstractWriteBackBillByMService implements IKdtxWfPlugin {
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return Collections.singleton(WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH);
    }

    @Override
    public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> kdtxRecordParam) {
        logger.info("\u8fdb\u5165\u6838\u9500\u65b9\u6cd5WriteBackBillByPlugin");
        // Only element 0 of each value array is read, and it must be a CommonParam holding a list
        // under "disposeList"; a missing list would throw NullPointerException in the loop below.
        Map<Long, Object[]> paramMap = resolveWFRecords(records);
        for (Map.Entry<Long, Object[]> key2Params : paramMap.entrySet()) {
            Object[] params = key2Params.getValue();
            CommonParam ecParam = (CommonParam) params[0];

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> disposeList = (List<Map<String, Object>>) ecParam.get("disposeList");
            // 同批数据使用同一唯一标识
            long uniqueKey = getUniqueKey();
            for (Map<String, Object> dispose : disposeList) {
                dispose.put("uniquekey", uniqueKey);
            }

            // The flag is written into the same map objects, and ecParam2 carries that same list
            // rather than ecParam, so the call sees both the key and the flag.
            for (Map<String, Object> dispose : disposeList) {
                dispose.put("isverify", true);
            }
            CommonParam ecParam2 = new CommonParam();
            ecParam2.put("disposeList", disposeList);

            logger.info("\u8c03\u7528\u6838\u9500\u53cd\u5199\u8d22\u52a1\u5e94\u6536\u5355,\u8bf7\u6c42\u53c2\u6570\uff1a"
                    + JSONObject.toJSONString(ecParam2));
            // 核销反写财务应收单
            ECServiceHelper.execute("msmod_writeoff_mservice", "msmod_writeoff_wbfiar", "fi", "ar", "scm",
                    "ArVerifyDisposeECService", ecParam2, "");
        }
    }

    /**
     * Called once per group, so two groups get two different keys.
     */
    private long getUniqueKey() {
        return DB.genGlobalLongId();
    }
}
