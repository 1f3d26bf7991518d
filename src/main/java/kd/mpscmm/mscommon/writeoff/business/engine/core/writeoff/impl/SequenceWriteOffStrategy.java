/*
 * Works the main queue against the earliest non-empty assist queue head to head. Each pick pairs
 * the two head objects and then removes whichever of them reached zero, so a partly written-off
 * head stays at the front for the next pick.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 顺序核销：主方队首与第一个非空辅方队列的队首核销，核销完的对象出队，直到一方为空。
 */
public class SequenceWriteOffStrategy extends AbstractWriteOffStrategy {

    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
            List<IWriteOffQueue> candidateQueues) {
        IWriteOffQueue mainQueue = candidateQueues.get(0);
        IWriteOffQueue assistQueue = firstNotEmptyAssist(candidateQueues);
        if (mainQueue.isEmpty() || assistQueue == null) {
            return null;
        }
        // peek leaves both heads queued, and removeFinished then drops only the side that reached
        // zero. Example: main 10 against assist 4 leaves main at 6 as the next head.
        List<IWriteOffQueue> picked = writeOffPair(mainQueue.peek(), assistQueue.peek(), mainQueue, assistQueue);
        removeFinished(mainQueue);
        removeFinished(assistQueue);
        return picked;
    }
}
