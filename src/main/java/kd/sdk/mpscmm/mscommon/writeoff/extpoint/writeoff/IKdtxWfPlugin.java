package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销最终一致性扩展插件，在核销事务中执行
 */
public interface IKdtxWfPlugin extends IWriteOffBasePlugin {

    /**
     * @param records 核销记录
     * @param kdtxRecordParam 核销记录参数
     */
    default void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> kdtxRecordParam) {
    }
}
