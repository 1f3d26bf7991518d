/*
 * A queue of write-off objects. It supports single and bulk add and removal, pulling out the first
 * red object, and an empty structural copy. Callers must handle null from peek, poll and
 * pollRedObject when the queue is empty.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.List;

/**
 * 核销对象队列。
 */
public interface IWriteOffQueue {

    void add(WriteOffObjectBase writeOffObject);

    void addAll(List<WriteOffObjectBase> writeOffObjects);

    /** 队首对象，空队列返回 null */
    WriteOffObjectBase peek();

    /** 取出队首对象，空队列返回 null */
    WriteOffObjectBase poll();

    /** 全部对象（副本） */
    List<WriteOffObjectBase> peekAll();

    /** 取出全部对象 */
    List<WriteOffObjectBase> pollAll();

    /** 取出第一个红字对象，没有则返回 null */
    WriteOffObjectBase pollRedObject();

    /** 复制队列结构，不复制数据 */
    IWriteOffQueue simpleClone();

    int size();

    boolean isEmpty();
}
