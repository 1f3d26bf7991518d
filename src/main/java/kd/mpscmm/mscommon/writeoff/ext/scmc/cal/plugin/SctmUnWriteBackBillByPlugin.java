/*
 * Reverses write-back for outsourced-purchase write-offs in the distributed-transaction
 * unwrite-off hook. The records are grouped by the inherited resolveWFRecords, and each group's
 * dispose entries get one shared generated key. Only groups whose key passes the inherited
 * isAPWriteOff are flagged and sent to IdemSctmUnVerifyService.execute. It mirrors
 * SctmWriteBackBillByPlugin, which has no such gate and calls IdemSctmVerifyService.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.writeback.AbstractWriteBackBillByMService;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

public class SctmUnWriteBackBillByPlugin extends AbstractWriteBackBillByMService implements IKdtxUnWfPlugin {
    /**
     * Its name hides any inherited field called logger, so this class logs under its own name.
     */
    protected final static Log logger = LogFactory.getLog(SctmUnWriteBackBillByPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OM_PUR);
    }

    @Override
    public void kdtxBackWfPlugin(List<DynamicObject> records) {
        // 委外采购调用反核销反写
        Map<Long, Object[]> paramMap = resolveWFRecords(records);
        for (Map.Entry<Long, Object[]> key2Params : paramMap.entrySet()) {
            // The group key is used only to decide, through isAPWriteOff, whether the group is
            // sent.
            Long key = key2Params.getKey();
            Object[] params = key2Params.getValue();
            CommonParam ecParam = (CommonParam) params[0];

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> disposeList = (List<Map<String, Object>>) ecParam.get("disposeList");
            // 同批数据使用同一唯一标识
            long uniqueKey = getUniqueKey();
            // The key is stamped even on groups that fail the check below; those entries are
            // changed but never sent.
            for (Map<String, Object> dispose : disposeList) {
                dispose.put("uniquekey", uniqueKey);
            }

            // 仅应付核销时反写
            if (isAPWriteOff(key)) {
                logger.info("\u59d4\u5916\u91c7\u8d2d\u8c03\u7528\u6838\u9500\u53cd\u5199");
                // 反写委外采购
                doUnSctmService(disposeList);
            }
        }
    }

    /**
     * 委外采购反写
     */
    private void doUnSctmService(List<Map<String, Object>> disposeList) {
        // isverify is set only here, after the check, so entries in groups that are not sent never
        // carry it.
        for (Map<String, Object> dispose : disposeList) {
            dispose.put("isverify", true);
        }
        // ecParam2 serves only the log line; the service receives the raw list wrapped as one
        // argument.
        CommonParam ecParam2 = new CommonParam();
        ecParam2.put("disposeList", disposeList);
        logger.info("\u6267\u884c\u59d4\u5916\u91c7\u8d2d\u53cd\u5199\u59d4\u5916\u91c7\u8d2d\u8ba2\u5355,\u53c2\u6570:"
                + JSONObject.toJSONString(ecParam2));
        // 执行委外采购反核销反写服务
        DispatchServiceHelper.invokeBizService("scmc", "im", "IdemSctmUnVerifyService", "execute",
                new Object[]{disposeList});
    }

    /**
     * One id per group, from the platform's global id generator.
     */
    private long getUniqueKey() {
        return DB.genGlobalLongId();
    }
}
