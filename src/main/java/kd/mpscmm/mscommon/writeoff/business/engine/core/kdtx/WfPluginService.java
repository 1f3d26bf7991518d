/*
 * Instantiates the IKdtxWfPlugin named by the param's class name, loads the write-off records by
 * entity and ids, and passes them to the plugin together with the param map carrying recordParams.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 核销最终一致性服务：按类名执行最终一致性核销插件。
 */
public class WfPluginService {

    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        try {
            // The class must have an accessible no-arg constructor; reflective errors are wrapped
            // below.
            IKdtxWfPlugin plugin = (IKdtxWfPlugin) Class.forName(backWfParam.getValue()).newInstance();
            List<DynamicObject> records = KDTXHelper.loadRecords(backWfParam.getBillNumber(), backWfParam.getRecordIds());
            plugin.kdtxWfPlugin(records, backWfParam.getParamMap());
        } catch (KDBizException e) {
            // Business exceptions pass through; all others become a KDBizException carrying only
            // the original message.
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
