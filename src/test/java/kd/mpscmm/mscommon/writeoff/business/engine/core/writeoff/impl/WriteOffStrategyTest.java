/*
 * Checks ValueEqualsWriteOffStrategy on two in-memory queues, main then assist: it must pick only
 * objects whose numbers are equal and leave the others queued.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 只核销相等数量的策略：不相等的对象留在队列中。
 */
public class WriteOffStrategyTest {

    private static WriteOffObjectBase obj(String alias, long pk, int qty) {
        // The pk serves as both ids, and the bill number is the alias plus the pk. The current and
        // total write-off numbers are both set to qty.
        WriteOffObjectBase base = new WriteOffObjectBase(null, "bill_" + alias, alias, pk, pk, alias + pk);
        base.setCurWriteOffNumber(BigDecimal.valueOf(qty));
        base.setWriteOffNumber(BigDecimal.valueOf(qty));
        return base;
    }

    private static List<IWriteOffQueue> queues(List<WriteOffObjectBase> main, List<WriteOffObjectBase> assist) {
        List<IWriteOffQueue> queues = new ArrayList<>();
        queues.add(new WriteOffObjectQueue(main, null, null));
        queues.add(new WriteOffObjectQueue(assist, null, null));
        return queues;
    }

    @Test
    public void valueEqualsPairsOnlyEqualNumbersAndLeavesTheRest() {
        List<IWriteOffQueue> queues = queues(Arrays.asList(obj("A", 1, 5), obj("A", 2, 7)),
                Arrays.asList(obj("B", 3, 3), obj("B", 4, 7)));
        ValueEqualsWriteOffStrategy strategy = new ValueEqualsWriteOffStrategy();
        // Of 5 and 7 against 3 and 7, only the two 7s match, so the picked heads are pk 2 and pk
        // 4.
        List<IWriteOffQueue> picked = strategy.pickWriteOffObjects(null, queues);
        assertEquals(2L, picked.get(0).peek().getPkValue());
        assertEquals(4L, picked.get(1).peek().getPkValue());
        // A second pick finds no equal pair and returns null. Each queue still holds its unequal
        // object, 5 on one side and 3 on the other.
        assertNull(strategy.pickWriteOffObjects(null, queues));
        assertEquals(1, queues.get(0).size());
        assertEquals(1, queues.get(1).size());
    }
}
