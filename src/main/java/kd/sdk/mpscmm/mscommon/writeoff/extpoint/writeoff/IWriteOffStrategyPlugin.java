/*
 * A strategy receives the scheme's execution settings together with the queue groups and performs
 * write-off on them. The default batchExecute does nothing, and the default null name falls back
 * to the class name.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销策略扩展插件：对核销组执行核销
 */
public interface IWriteOffStrategyPlugin extends IWriteOffBasePlugin {

    default void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups) {
    }

    /**
     * 策略名称，空则取类名
     */
    default String getStrategyName() {
        return null;
    }
}
