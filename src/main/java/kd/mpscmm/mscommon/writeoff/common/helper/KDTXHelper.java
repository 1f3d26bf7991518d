/*
 * Helpers for reverse write-off. They lock record sequence numbers for the rest of the current
 * transaction, load records by id, and run the default reverse plugin's endWriteBack on records
 * rebuilt from serialized strings.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.ICommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.lock.MutexLockUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;

/**
 * 反核销最终一致性处理的公共方法
 */
public class KDTXHelper {

    /**
     * 锁定核销记录的核销序号，避免反核销期间同一序号被再次使用；锁在当前事务结束时释放
     *
     * @return 锁定的键：记录实体#核销序号
     */
    public static Set<String> doWfSeqLock(Set<DynamicObject> records) {
        Set<String> lockKeys = new HashSet<>(records.size());
        for (DynamicObject record : records) {
            // Records whose entity has no verifyseq property are skipped and take no lock.
            if (((MainEntityType) record.getDataEntityType()).findProperty("verifyseq") == null) {
                continue;
            }
            int seq = record.getInt("verifyseq");
            // A sequence of 0 is treated as unset and is not locked.
            if (seq != 0) {
                // Example: entity name plus # plus sequence 12 gives name#12, so equal sequences
                // in different record entities do not collide.
                lockKeys.add(record.getDataEntityType().getName() + "#" + seq);
            }
        }
        // With nothing to lock, neither a lock call nor a listener is registered.
        if (lockKeys.isEmpty()) {
            return lockKeys;
        }
        MutexLockUtils.doLock(lockKeys, null);
        // Release is tied to the end of the transaction on both commit and rollback, so the locks
        // last as long as the enclosing transaction.
        TX.addCommitListener(new ICommitListener() {
            @Override
            public void onCommitted() {
                MutexLockUtils.releaseLock(lockKeys);
            }

            @Override
            public void onRollbacked() {
                MutexLockUtils.releaseLock(lockKeys);
            }
        });
        return lockKeys;
    }

    /**
     * 按id加载核销记录（含分录）
     */
    public static List<DynamicObject> loadRecords(String recordEntity, Collection<?> ids) {
        // Arrays.asList wraps the loaded array, so the returned list has a fixed size.
        return Arrays.asList(BusinessDataServiceHelper.load(recordEntity, "id",
                new QFilter[]{new QFilter("id", "in", ids)}));
    }

    /**
     * 执行反写后置插件
     *
     * @param recordKey 核销类型id#记录实体
     * @param serializes 序列化的核销记录
     */
    public static void endWriteBack(String dbRouteKey, String recordKey, List<String> serializes) {
        // recordKey must have both parts. For example, 1001#some_entity gives type id 1001 and
        // entity some_entity. A key without # fails on keys[1], and a non-numeric first part fails
        // in Long.valueOf.
        String[] keys = recordKey.split("#");
        List<DynamicObject> records = DynamicSerializeHelper.deserializeList(serializes, keys[1]);
        new DefaultUnWfPlugin(Long.valueOf(keys[0])).endWriteBack(dbRouteKey, records);
    }
}
