/*
 * Looks for the first main object, in queue order, whose remaining quantity equals that of some
 * assist object, searching the assist queues in order, and writes that pair off in full. Main
 * objects without an equal partner stay queued. When no pair exists the method returns null, which
 * ends the group's loop.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 数量/金额相等核销：主方对象只与可核销数量相等的辅方对象核销，两者全部核销后出队；
 * 找不到相等对象的留在队列中。
 */
public class ValueEqualsWriteOffStrategy extends AbstractWriteOffStrategy {

    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
            List<IWriteOffQueue> candidateQueues) {
        IWriteOffQueue mainQueue = candidateQueues.get(0);
        for (WriteOffObjectBase main : mainQueue.peekAll()) {
            for (int i = 1; i < candidateQueues.size(); i++) {
                IWriteOffQueue assistQueue = candidateQueues.get(i);
                for (WriteOffObjectBase assist : assistQueue.peekAll()) {
                    // compareTo ignores scale, so 5 and 5.00 match, but the signs must agree, so 5
                    // and -5 do not. With equal values writeOffPair takes the full quantity, both
                    // objects reach zero, and removeFinished drops both.
                    if (main.getWriteOffNumber().compareTo(assist.getWriteOffNumber()) == 0) {
                        List<IWriteOffQueue> picked = writeOffPair(main, assist, mainQueue, assistQueue);
                        removeFinished(mainQueue);
                        removeFinished(assistQueue);
                        return picked;
                    }
                }
            }
        }
        return null;
    }
}
