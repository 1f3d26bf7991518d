/*
 * Commit listener that, on rollback, deletes every bill listed in the entity -> pk-list map it was
 * given, with one delete per entity. The map is held by reference, so pks added after
 * construction, as KdtxWriteOffService adds them, are included too.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import java.util.List;
import java.util.Map;

import kd.bos.db.tx.ICommitListener;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 核销事务回滚时删除本次保存成功的单据（核销记录、自动生成的单据）。
 */
public class WfRollbackListener implements ICommitListener {

    private static final Log logger = LogFactory.getLog(WfRollbackListener.class);

    /** 实体 -> 保存成功的单据主键 */
    private final Map<String, List<Object>> billSaveSuccess;

    public WfRollbackListener(Map<String, List<Object>> billSaveSuccess) {
        this.billSaveSuccess = billSaveSuccess;
    }

    @Override
    public void onRollbacked() {
        for (Map.Entry<String, List<Object>> bills : billSaveSuccess.entrySet()) {
            // Empty lists are skipped, so no delete call is made for them.
            if (!bills.getValue().isEmpty()) {
                logger.info("核销回滚，删除已保存单据：" + bills.getKey() + bills.getValue());
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(bills.getKey()), bills.getValue().toArray());
            }
        }
    }
}
