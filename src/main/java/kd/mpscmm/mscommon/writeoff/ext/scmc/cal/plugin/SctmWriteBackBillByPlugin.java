/*
 * Writes outsourced-purchase write-off results back to the outsourced purchase order in the
 * distributed-transaction write-off hook. The records are grouped by the inherited
 * resolveWFRecords, and each group's dispose list is stamped with one generated key and a verify
 * flag. The list is then passed to IdemSctmVerifyService.execute. Unlike the reversal counterpart,
 * every group is sent, with no isAPWriteOff check.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.writeback.AbstractWriteBackBillByMService;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

public class SctmWriteBackBillByPlugin extends AbstractWriteBackBillByMService implements IKdtxWfPlugin {
    protected final static Log logger = LogFactory.getLog(SctmWriteBackBillByPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OM_PUR);
    }

    @Override
    public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> kdtxRecordParam) throws KDBizException {
        // 委外采购调用核销反写
        Map<Long, Object[]> paramMap = resolveWFRecords(records);
        // Each group makes its own remote call; for example, three groups give three keys and
        // three execute calls.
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
            // 委外采购反写
            doSctmService(disposeList);
        }
    }


    /**
     * The flag is added to every entry before the call, so the service sees both uniquekey and
     * isverify on each map.
     */
    private void doSctmService(List<Map<String, Object>> disposeList) {
        for (Map<String, Object> dispose : disposeList) {
            dispose.put("isverify", true);
        }
        // The wrapper is built only so the log line can show the request as JSON.
        CommonParam ecParam2 = new CommonParam();
        ecParam2.put("disposeList", disposeList);
        logger.info("\u6267\u884c\u59d4\u5916\u91c7\u8d2d\u53cd\u5199\u59d4\u5916\u91c7\u8d2d\u8ba2\u5355,\u53c2\u6570:"
                + JSONObject.toJSONString(ecParam2));
        // 执行委外采购核销反写服务
        DispatchServiceHelper.invokeBizService("scmc", "im", "IdemSctmVerifyService", "execute",
                new Object[]{disposeList});
    }

    /**
     * Fresh id per call from the platform's global generator, so groups never share a key.
     */
    private long getUniqueKey() {
        return DB.genGlobalLongId();
    }
}
