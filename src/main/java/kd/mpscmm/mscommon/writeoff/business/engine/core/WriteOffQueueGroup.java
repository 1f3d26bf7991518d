/*
 * Holds one match group's queues in a single ordered list: index 0 is the main side and every
 * later entry is the assist side. createFromList fills the list, and the getters read or slice
 * that same list.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 核销组：一个主方队列和一个或多个辅方队列，组内对象互相核销。
 */
public class WriteOffQueueGroup {

    /** 分组标识（匹配组） */
    private final Object group;

    /**
     * Order matters here, since position 0 is always read as the main queue.
     */
    private final List<IWriteOffQueue> candidateQueues = new ArrayList<>(4);

    public WriteOffQueueGroup(Object group) {
        this.group = group;
    }

    /**
     * 第一个队列为主方，其余为辅方。
     */
    public void createFromList(List<IWriteOffQueue> queues) {
        // Clearing first means a second call replaces the queues instead of appending to them.
        candidateQueues.clear();
        candidateQueues.addAll(queues);
    }

    public Object getGroup() {
        return group;
    }

    public List<IWriteOffQueue> getCandidateQueues() {
        return candidateQueues;
    }

    public IWriteOffQueue getMainQueue() {
        // Throws IndexOutOfBoundsException if createFromList was never called or was given an
        // empty list.
        return candidateQueues.get(0);
    }

    public List<IWriteOffQueue> getAssistQueues() {
        // Returns a view over the same list, not a copy; with only one queue it is empty.
        return candidateQueues.subList(1, candidateQueues.size());
    }
}
