/*
 * A first-in, first-out queue of the write-off objects on one side of a write-off. It implements
 * the SDK queue interface over a LinkedList. The bulk reads return copies, and pollRedObject
 * removes the first red object out of order.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 一方单据的核销对象队列，按加入顺序核销。
 */
public class WriteOffObjectQueue implements IWriteOffQueue {

    private final LinkedList<WriteOffObjectBase> objects;

    private final SchemeContextConfig schemeContextConfig;

    /** 队列对应的单据配置，可为空 */
    private final WriteOffBillConfig billConfig;

    public WriteOffObjectQueue(List<WriteOffObjectBase> objects, SchemeContextConfig schemeContextConfig,
            WriteOffBillConfig billConfig) {
        // The given list is copied, so later changes to the caller's list do not affect the queue.
        this.objects = new LinkedList<>(objects);
        this.schemeContextConfig = schemeContextConfig;
        this.billConfig = billConfig;
    }

    @Override
    public void add(WriteOffObjectBase writeOffObject) {
        objects.add(writeOffObject);
    }

    @Override
    public void addAll(List<WriteOffObjectBase> writeOffObjects) {
        objects.addAll(writeOffObjects);
    }

    @Override
    public WriteOffObjectBase peek() {
        // Returns null on an empty queue without removing anything.
        return objects.peek();
    }

    @Override
    public WriteOffObjectBase poll() {
        // Returns null on an empty queue.
        return objects.poll();
    }

    @Override
    public List<WriteOffObjectBase> peekAll() {
        // A copy in queue order; changing it does not change the queue.
        return new ArrayList<>(objects);
    }

    @Override
    public List<WriteOffObjectBase> pollAll() {
        // Copies and then clears, so the queue is empty afterwards and the returned list belongs
        // to the caller.
        List<WriteOffObjectBase> all = new ArrayList<>(objects);
        objects.clear();
        return all;
    }

    @Override
    public WriteOffObjectBase pollRedObject() {
        // Scans from the head and removes only the first object whose isRed is true. The other
        // objects keep their order, and if none is red it returns null.
        Iterator<WriteOffObjectBase> iterator = objects.iterator();
        while (iterator.hasNext()) {
            WriteOffObjectBase object = iterator.next();
            if (object.isRed()) {
                iterator.remove();
                return object;
            }
        }
        return null;
    }

    @Override
    public IWriteOffQueue simpleClone() {
        // An empty queue with the same scheme context and bill config; no objects are carried
        // over.
        return new WriteOffObjectQueue(new ArrayList<>(0), schemeContextConfig, billConfig);
    }

    @Override
    public int size() {
        return objects.size();
    }

    @Override
    public boolean isEmpty() {
        return objects.isEmpty();
    }

    @Override
    public String toString() {
        return String.valueOf(objects);
    }
}
