/*
 * Holds a set of business ids under a mutex through MutexLockUtils. create locks them at once,
 * doLock(Collection) extends the held set, and close or doRelease releases every held id, so the
 * object fits try-with-resources. When isNetCtr is false, every lock and release call does
 * nothing.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import java.util.Collection;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;

/**
 * 加锁管理
 */
public class BizLocker implements AutoCloseable {
    private final Collection<String> needLockIds;
    private WriteOffNLogInfo writeOffLog;
    private boolean isNetCtr = true;

    /**
     * 实例化对象
     * @param needLockIds 需要锁定的业务唯一id
     * @param writeOffLog 核销日志
     * @param isNetCtr 是否互斥
     */
    public BizLocker(Collection<String> needLockIds, WriteOffNLogInfo writeOffLog, boolean isNetCtr) {
        this.needLockIds = needLockIds;
        this.writeOffLog = writeOffLog;
        this.isNetCtr = isNetCtr;
    }

    /**
     * 创建对象并加锁
     */
    public static BizLocker create(Collection<String> needLockIds, WriteOffNLogInfo writeOffLog, boolean isNetCtr) {
        BizLocker locker = new BizLocker(needLockIds, writeOffLog, isNetCtr);
        locker.doLock();
        return locker;
    }

    /**
     * 加锁
     */
    private void doLock(){
        if (isNetCtr) {
            MutexLockUtils.doLock(needLockIds,writeOffLog);
        }
    }

    public void doLock(Collection<String> needLockIds) {
        if (isNetCtr) {
            // The caller's collection is changed in place, and the held set grows by addAll, so
            // both must be mutable. With {A,B} held and {B,C} passed, only C is locked and the
            // held set becomes {A,B,C}, so a later release frees all three.
            needLockIds.removeAll(this.needLockIds);
            if (!needLockIds.isEmpty()) {
                MutexLockUtils.doLock(needLockIds,writeOffLog);
            }
            this.needLockIds.addAll(needLockIds);
        }
    }

    @Override
    public void close() {
        doRelease();
    }

    /**
     * 释放锁
     */
    public void doRelease(){
        if (isNetCtr) {
            MutexLockUtils.releaseLock(needLockIds);
        }
    }
}
