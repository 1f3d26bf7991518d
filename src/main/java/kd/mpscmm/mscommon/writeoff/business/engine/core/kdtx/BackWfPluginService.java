/*
 * Entry point for a reversal eventual-consistency step, which branches on the plugin method name.
 * For "endWriteBack" it reads a JSON record map, gunzipped first when paramMap flags isCompress,
 * and calls KDTXHelper.endWriteBack for each entry on the param's db route. Otherwise it
 * instantiates the plugin class named by getValue and runs it on the records loaded by entity and
 * ids.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;
import kd.mpscmm.mscommon.writeoff.common.util.GZipUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 反核销最终一致性服务：执行反核销插件。
 * 方法名为endWriteBack时执行反写后置插件（记录随参数传入），否则按类名执行最终一致性反核销插件
 */
public class BackWfPluginService {

    @SuppressWarnings("unchecked")
    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        try {
            if ("endWriteBack".equals(backWfParam.getPluginMethodName())) {
                String recordMapStr = backWfParam.getRecordMapStr();
                Map<String, Object> paramMap = backWfParam.getParamMap();
                // Only Boolean.TRUE triggers decompression; a missing paramMap or flag leaves the
                // string unchanged.
                if (paramMap != null && Boolean.TRUE.equals(paramMap.get("isCompress"))) {
                    recordMapStr = GZipUtils.decompressStr(recordMapStr);
                }
                // The JSON is read into a raw Map and then used as String -> list of String, with
                // no check on the elements.
                Map<String, List<String>> recordMap = SerializationUtils.fromJsonString(recordMapStr, Map.class);
                for (Map.Entry<String, List<String>> entry : recordMap.entrySet()) {
                    KDTXHelper.endWriteBack(backWfParam.getDbRout(), entry.getKey(), entry.getValue());
                }
                return;
            }
            // The class needs an accessible no-arg constructor; any reflective failure is turned
            // into a KDBizException below.
            IKdtxUnWfPlugin plugin = (IKdtxUnWfPlugin) Class.forName(backWfParam.getValue()).getDeclaredConstructor().newInstance();
            List<DynamicObject> records = KDTXHelper.loadRecords(backWfParam.getBillNumber(), backWfParam.getRecordIds());
            plugin.kdtxBackWfPlugin(records);
        } catch (KDBizException e) {
            // Business exceptions pass through unchanged; any other exception is wrapped, keeping
            // only its message.
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
