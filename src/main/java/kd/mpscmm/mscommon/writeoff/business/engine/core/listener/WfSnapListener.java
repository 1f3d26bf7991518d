/*
 * Ties one WFSnapshotContext to the transaction outcome: commit and rollback both remove that
 * context's snapshot, so the snapshot is gone once the transaction ends either way.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import kd.bos.db.tx.ICommitListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;

/**
 * 核销事务结束后删除本次核销的快照：提交时单据已回写，回滚时核销未生效。
 */
public class WfSnapListener implements ICommitListener {

    private final WFSnapshotContext snapshotContext;

    public WfSnapListener(WFSnapshotContext snapshotContext) {
        this.snapshotContext = snapshotContext;
    }

    @Override
    public void onCommitted() {
        // Does nothing if saveWfSnapShoot was never called.
        snapshotContext.deleteSnapShoots();
    }

    @Override
    public void onRollbacked() {
        snapshotContext.deleteSnapShoots();
    }
}
