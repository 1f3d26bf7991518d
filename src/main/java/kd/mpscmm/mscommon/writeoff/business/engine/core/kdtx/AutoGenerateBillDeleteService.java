/*
 * Handles one bill type per call. It groups the auto-bill ids by write-off type, lets
 * DefaultUnWfPlugin for each type process its ids, and then deletes all ids with a single call
 * against that bill type's entity.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.Param;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.AutoBilParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;

/**
 * 反核销最终一致性服务：删除核销自动生成的单据（一个单据类型一次调用）
 */
public class AutoGenerateBillDeleteService {

    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        String billType = backWfParam.getBillNumber();
        // The LinkedHashMap keeps types in the order they first appear in the params.
        Map<Long, List<Long>> typeBillIds = new LinkedHashMap<>(4);
        List<Object> allIds = new ArrayList<>(16);
        for (AutoBilParam autoBill : backWfParam.getAutoBilParams()) {
            typeBillIds.computeIfAbsent(autoBill.getWfTypeId(), k -> new ArrayList<>(16)).add(autoBill.getId());
            allIds.add(autoBill.getId());
        }
        // 删除前由各核销类型的插件处理
        for (Map.Entry<Long, List<Long>> entry : typeBillIds.entrySet()) {
            // Every type's plugin runs before any bill is deleted.
            new DefaultUnWfPlugin(entry.getKey()).autoBillDelete(billType, entry.getValue());
        }
        // A single delete covers every type's ids, because all of them belong to billType.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(billType), allIds.toArray());
    }
}
