/*
 * Drives write-off for each queue group. While a group's candidate queues are non-empty and not
 * completed, a subclass picks queues of objects to write off and splits them into record groups,
 * and each group becomes one write-off record. The type context set through setSnapShootHolder
 * must be assigned before batchExecute, since generateRecord writes both the record and the
 * snapshot quantities through it. Subclasses decide picking, grouping and completion, and the loop
 * for a group ends when the picker returns null or an empty list.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销策略模板：对每个核销组反复"挑选核销对象 -> 按核销记录分组 -> 生成核销记录"，直到完成。
 * 挑选出的每个对象按其本次实际核销数量计入核销记录与快照。
 */
public abstract class AbstractTemplateWriteOffStrategy implements IWriteOffStrategyPlugin {

    private WriteOffExecuteContext executeContext;

    /** 快照持有者：当前核销类别上下文，核销记录与核销快照都记在它上面 */
    private WriteOffTypeContext snapShootHolder;

    private WriteOffTypeConfig typeConfig;

    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups) {
        for (WriteOffQueueGroup queueGroup : queueGroups) {
            List<IWriteOffQueue> candidateQueues = queueGroup.getCandidateQueues();
            // isCompleted is checked before each pick, so a group that is already complete
            // produces no record. Each pick is expected to shrink the candidate queues; otherwise
            // the loop ends only when the picker returns null or empty.
            while (!candidateQueues.isEmpty() && !isCompleted(candidateQueues)) {
                List<IWriteOffQueue> picked = pickWriteOffObjects(schemeContextConfig, candidateQueues);
                // A null or empty pick means nothing more can be matched in this group, so control
                // moves on to the next group instead of looping again.
                if (picked == null || picked.isEmpty()) {
                    break;
                }
                for (List<IWriteOffQueue> recordQueues : groupByRecord(picked, schemeContextConfig)) {
                    generateRecord(recordQueues);
                }
            }
        }
    }

    /**
     * 由一组队列生成一张核销记录，第一个队列为主方。
     */
    protected void generateRecord(List<IWriteOffQueue> recordQueues) {
        // A new mapper is made per call, so each list from groupByRecord becomes at most one
        // record.
        WriteOffRecordMapper mapper = new WriteOffRecordMapper(snapShootHolder);
        for (int i = 0; i < recordQueues.size(); i++) {
            for (WriteOffObjectBase object : recordQueues.get(i).peekAll()) {
                BigDecimal wfQty = object.getActualLogicWriteOffNumber();
                // Objects with no actual quantity for this pass are left out of both the record
                // and the snapshot.
                if (wfQty == null || wfQty.signum() == 0) {
                    continue;
                }
                // i == 0 flags the first queue's objects as the main side, and every later queue
                // is an assist side. Example: lists [mainQ, assistQ] holding parts of 5 and -5 add
                // one main line of 5 and one assist line of -5.
                mapper.addWriteOffObject(object, wfQty, i == 0);
                snapShootHolder.getSnapshotContext().addWriteOffQty(object, wfQty);
            }
        }
        // A pick whose quantities are all zero leaves the mapper empty, and no empty record is
        // registered.
        if (!mapper.isEmpty()) {
            snapShootHolder.getRecordManager().addRecord(mapper);
        }
    }

    /**
     * 挑选本次核销的对象队列；无可核销对象时返回 null。
     */
    public abstract List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
            List<IWriteOffQueue> candidateQueues);

    /**
     * 将挑选出的队列按核销记录分组。
     */
    public abstract List<List<IWriteOffQueue>> groupByRecord(List<IWriteOffQueue> writeOffQueues,
            SchemeContextConfig schemeContextConfig);

    /**
     * 核销组是否已核销完成。
     */
    public abstract boolean isCompleted(List<IWriteOffQueue> candidateQueues);

    public WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public void setSnapShootHolder(WriteOffTypeContext snapShootHolder) {
        this.snapShootHolder = snapShootHolder;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }
}
