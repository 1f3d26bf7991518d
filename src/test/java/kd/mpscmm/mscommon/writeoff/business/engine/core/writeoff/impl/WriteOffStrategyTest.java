package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销策略的配对规则：每对核销双方都还有的数量。
 */
public class WriteOffStrategyTest {

    private static WriteOffObjectBase obj(String alias, long pk, int qty) {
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

    private static BigDecimal picked(List<IWriteOffQueue> picked, int side) {
        return picked.get(side).peek().getActualLogicWriteOffNumber();
    }

    @Test
    public void sequenceWritesOffWhatBothSidesStillHave() {
        WriteOffObjectBase in = obj("A", 1, 10);
        WriteOffObjectBase r1 = obj("B", 2, 6);
        WriteOffObjectBase r2 = obj("B", 3, 8);
        List<IWriteOffQueue> queues = queues(Arrays.asList(in), Arrays.asList(r1, r2));
        SequenceWriteOffStrategy strategy = new SequenceWriteOffStrategy();

        List<IWriteOffQueue> first = strategy.pickWriteOffObjects(null, queues);
        assertEquals(0, BigDecimal.valueOf(6).compareTo(picked(first, 0)));
        assertEquals(0, BigDecimal.valueOf(6).compareTo(picked(first, 1)));
        List<IWriteOffQueue> second = strategy.pickWriteOffObjects(null, queues);
        assertEquals(0, BigDecimal.valueOf(4).compareTo(picked(second, 1)));
        assertEquals(3L, second.get(1).peek().getPkValue());

        assertTrue(strategy.isCompleted(queues));
        assertEquals(0, BigDecimal.ZERO.compareTo(in.getWriteOffNumber()));
        assertEquals(0, BigDecimal.valueOf(4).compareTo(r2.getWriteOffNumber()));
        assertEquals(1, queues.get(1).size());
    }

    @Test
    public void redObjectsKeepTheirSign() {
        List<IWriteOffQueue> queues = queues(Arrays.asList(obj("A", 1, -3)), Arrays.asList(obj("B", 2, -5)));
        List<IWriteOffQueue> picked = new SequenceWriteOffStrategy().pickWriteOffObjects(null, queues);
        assertEquals(0, BigDecimal.valueOf(-3).compareTo(picked(picked, 0)));
        assertEquals(0, BigDecimal.valueOf(-3).compareTo(picked(picked, 1)));
        assertEquals(0, BigDecimal.valueOf(-2).compareTo(queues.get(1).peek().getWriteOffNumber()));
    }

    @Test
    public void valueEqualsPairsOnlyEqualNumbersAndLeavesTheRest() {
        List<IWriteOffQueue> queues = queues(Arrays.asList(obj("A", 1, 5), obj("A", 2, 7)),
                Arrays.asList(obj("B", 3, 3), obj("B", 4, 7)));
        ValueEqualsWriteOffStrategy strategy = new ValueEqualsWriteOffStrategy();
        List<IWriteOffQueue> picked = strategy.pickWriteOffObjects(null, queues);
        assertEquals(2L, picked.get(0).peek().getPkValue());
        assertEquals(4L, picked.get(1).peek().getPkValue());
        assertNull(strategy.pickWriteOffObjects(null, queues));
        assertEquals(1, queues.get(0).size());
        assertEquals(1, queues.get(1).size());
    }

    @Test
    public void singleUsesEachObjectOnce() {
        List<IWriteOffQueue> queues = queues(Arrays.asList(obj("A", 1, 10), obj("A", 2, 2)), Arrays.asList(obj("B", 3, 6)));
        SingleWriteOffStrategy strategy = new SingleWriteOffStrategy();
        List<IWriteOffQueue> picked = strategy.pickWriteOffObjects(null, queues);
        assertEquals(0, BigDecimal.valueOf(6).compareTo(picked(picked, 0)));
        assertEquals(2L, queues.get(0).peek().getPkValue());
        assertTrue(strategy.isCompleted(queues));
    }
}
