/*
 * Pairs the head of the main queue with the head of the earliest non-empty assist queue exactly
 * once. Both objects are polled out before the quantities are split, so a remainder is not offered
 * again in this run.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 单选核销：主方与辅方对象一对一核销，每个对象只参与一次核销，核销后出队。
 */
public class SingleWriteOffStrategy extends AbstractWriteOffStrategy {

    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
            List<IWriteOffQueue> candidateQueues) {
        IWriteOffQueue mainQueue = candidateQueues.get(0);
        IWriteOffQueue assistQueue = firstNotEmptyAssist(candidateQueues);
        if (mainQueue.isEmpty() || assistQueue == null) {
            return null;
        }
        // poll removes both heads first, so with main 10 and assist 4 the main object keeps 6 but
        // is no longer queued.
        return writeOffPair(mainQueue.poll(), assistQueue.poll(), mainQueue, assistQueue);
    }
}
