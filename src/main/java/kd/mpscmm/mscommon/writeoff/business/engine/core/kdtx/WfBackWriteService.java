/*
 * Handles one route's write-back step. It runs each SQL batch, removes the snapshot ids sent by
 * KdtxWriteOffService from WFSnapshotContext's static store, and, when record ids were sent, loads
 * the records and runs the type's end-write-back plugin proxy with the extension params.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;

/**
 * 核销最终一致性服务：在一个库路由上执行回写sql，写入单据的已核销与剩余数量/金额，
 * 删除本次核销的快照，再对核销记录执行核销结束回写插件。
 */
public class WfBackWriteService {

    @SuppressWarnings("unchecked")
    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        String dbRout = backWfParam.getDbRout();
        DBRoute route = new DBRoute(dbRout);
        for (Map.Entry<String, List<Object[]>> sqlEntry : backWfParam.getParam().entrySet()) {
            DB.executeBatch(route, sqlEntry.getKey(), sqlEntry.getValue());
        }
        Map<String, Object> paramMap = backWfParam.getParamMap();
        // Snapshots are removed only after the SQL has run, so other runs still count these
        // quantities until the new remaining values are written.
        WFSnapshotContext.deleteSnapShoots((List<Long>) paramMap.get("snapShootIds"));
        // Null when KdtxWriteOffService had no records of this type to send.
        if (backWfParam.getRecordIds() == null) {
            return;
        }
        List<DynamicObject> records = KDTXHelper.loadRecords(backWfParam.getBillNumber(), backWfParam.getRecordIds());
        new PluginFactory(null)
                .createWfEndWriteBackPluginProxy(backWfParam.getTypeId(), (Map<String, Object>) paramMap.get("wfExtParams"))
                .endWriteBack(dbRout, records);
    }
}
