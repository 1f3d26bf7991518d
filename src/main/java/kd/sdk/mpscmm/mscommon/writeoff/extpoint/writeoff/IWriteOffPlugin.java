/*
 * Exposes optional hooks along a write-off run: before groups are processed, before records are
 * generated, after the strategy creates records, when back-write SQL is built, and when logs are
 * viewed. All defaults are empty.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 单据核销扩展插件，插件只需实现关心的方法
 */
public interface IWriteOffPlugin extends IWriteOffBasePlugin {

    /**
     * 核销前处理核销组
     */
    default void beforeWriteOff(List<WriteOffQueueGroup> queueGroups) {
    }

    /**
     * 全部核销记录生成前
     */
    default void beforeAllWfRecordGenerate(List<DynamicObject> recordBills) {
    }

    /**
     * 核销策略生成核销记录后
     */
    default void afterWfRecordStrategy(List<DynamicObject> records) {
    }

    /**
     * 构建回写sql，key为dbroute，value为sql及其参数列表
     */
    default Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // The default null contributes no back-write SQL.
        return null;
    }

    /**
     * 查看核销日志
     */
    default void viewWfLog(List<DynamicObject> wfLogs) {
    }
}
