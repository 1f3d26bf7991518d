/*
 * Base for pairwise strategies. The first candidate queue is the main side and the rest are assist
 * sides, and each pick writes one main object off against one assist object. writeOffPair moves
 * the smaller absolute remaining quantity from both objects into cloned parts. Because
 * groupByRecord returns the whole pick as a single group, the template turns each pick into one
 * record. Subclasses choose which two objects meet and when finished objects leave their queues.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销策略基类：主方与辅方对象两两核销，每对核销双方都还有的数量（取绝对值较小者，各按自身符号）。
 * 挑选出的队列即一张核销记录。
 */
public abstract class AbstractWriteOffStrategy extends AbstractTemplateWriteOffStrategy {

    @Override
    public List<List<IWriteOffQueue>> groupByRecord(List<IWriteOffQueue> writeOffQueues,
            SchemeContextConfig schemeContextConfig) {
        return Collections.singletonList(writeOffQueues);
    }

    /**
     * 主方队列为空，或辅方队列都为空时完成。
     */
    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // Index 0 must exist; the caller's isEmpty check keeps an empty candidate list from
        // reaching here.
        if (candidateQueues.get(0).isEmpty()) {
            return true;
        }
        return firstNotEmptyAssist(candidateQueues) == null;
    }

    /**
     * 标准策略适用所有核销类别（由核销方案选择）。
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return Collections.emptySet();
    }

    protected static IWriteOffQueue firstNotEmptyAssist(List<IWriteOffQueue> candidateQueues) {
        // Starts at 1 to skip the main queue and returns the earliest non-empty assist queue, or
        // null if every assist queue is empty.
        for (int i = 1; i < candidateQueues.size(); i++) {
            if (!candidateQueues.get(i).isEmpty()) {
                return candidateQueues.get(i);
            }
        }
        return null;
    }

    /**
     * 核销一对对象：数量为两者可核销数量绝对值的较小者，各自扣减。
     * 返回 [主方队列, 辅方队列]，各含一个记下本次核销数量的对象副本。
     */
    protected List<IWriteOffQueue> writeOffPair(WriteOffObjectBase main, WriteOffObjectBase assist,
            IWriteOffQueue mainQueue, IWriteOffQueue assistQueue) {
        // Example: a main remainder of 10 and an assist remainder of -4 give qty 4. The main part
        // gets 4 and main drops to 6; the assist part gets -4 and assist drops to 0.
        BigDecimal qty = main.getWriteOffNumber().abs().min(assist.getWriteOffNumber().abs());
        List<IWriteOffQueue> picked = new ArrayList<>(2);
        picked.add(pickPart(main, qty, mainQueue));
        picked.add(pickPart(assist, qty, assistQueue));
        return picked;
    }

    private static IWriteOffQueue pickPart(WriteOffObjectBase object, BigDecimal absQty, IWriteOffQueue queue) {
        // The sign follows the object's current remaining quantity, so the subtraction below
        // always moves it toward zero. A zero remainder takes the positive branch.
        BigDecimal qty = object.getWriteOffNumber().signum() < 0 ? absQty.negate() : absQty;
        // The clone is taken before the subtraction and carries this pass's quantity, while the
        // original object keeps the reduced remainder in its source queue.
        WriteOffObjectBase part = object.clone();
        part.setActualLogicWriteOffNumber(qty);
        object.setWriteOffNumber(object.getWriteOffNumber().subtract(qty));
        // The part goes into a queue obtained from simpleClone of the source queue, and that
        // queue, not the source queue, becomes part of the pick.
        IWriteOffQueue pickedQueue = queue.simpleClone();
        pickedQueue.add(part);
        return pickedQueue;
    }

    /**
     * 从队列中移除可核销数量已为0的对象。
     */
    protected static void removeFinished(IWriteOffQueue queue) {
        // Drains the queue and re-adds only the objects with a non-zero remainder, in the order
        // pollAll returned them.
        List<WriteOffObjectBase> left = new ArrayList<>(queue.size());
        for (WriteOffObjectBase object : queue.pollAll()) {
            if (object.getWriteOffNumber().signum() != 0) {
                left.add(object);
            }
        }
        queue.addAll(left);
    }
}
