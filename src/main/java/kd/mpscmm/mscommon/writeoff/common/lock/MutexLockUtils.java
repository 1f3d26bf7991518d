/*
 * Keeps one static set of the business ids that are currently locked for write-off, and
 * synchronizes on that set. doLock checks and claims ids in a single critical section. releaseLock
 * frees them again, so every doLock that returns normally needs a matching releaseLock, or those
 * ids stay blocked.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;

/**
 * 核销互斥锁：同一业务id同时只能被一次核销锁定。
 */
public class MutexLockUtils {

    /**
     * Shared by every caller of this class. An entry stays in the set until releaseLock removes
     * it.
     */
    private static final Set<String> LOCKED_IDS = new HashSet<>(64);

    /**
     * 全部锁定或都不锁定；已被锁定时日志记为 E 并报错。
     */
    public static void doLock(Collection<String> needLockIds, WriteOffNLogInfo writeOffLog) {
        synchronized (LOCKED_IDS) {
            // Gathers every conflicting id, not just the first one, so the message lists all of
            // them.
            List<String> locked = new ArrayList<>(4);
            for (String id : needLockIds) {
                if (LOCKED_IDS.contains(id)) {
                    locked.add(id);
                }
            }
            if (!locked.isEmpty()) {
                String msg = String.format(ResManager.loadKDString("单据正在核销中，请稍后再试：%s", "MutexLockUtils_0",
                        "mpscmm-mscommon-writeoff", new Object[0]), locked);
                if (writeOffLog != null) {
                    writeOffLog.setErrorType("E");
                    writeOffLog.setErrorMessageStr(msg);
                }
                throw new KDBizException(msg);
            }
            // This line is reached only when no id conflicted, so a call either claims every id or
            // claims none.
            LOCKED_IDS.addAll(needLockIds);
        }
    }

    public static void releaseLock(Collection<String> lockIds) {
        synchronized (LOCKED_IDS) {
            // Ids that are not in the set are ignored.
            LOCKED_IDS.removeAll(lockIds);
        }
    }
}
