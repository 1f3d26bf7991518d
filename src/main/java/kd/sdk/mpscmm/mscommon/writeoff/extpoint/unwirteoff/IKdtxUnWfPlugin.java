/*
 * Lets a plugin act on the records being reversed. The default body is empty, so a plugin that
 * does not override it has no effect.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销最终一致性扩展插件，在反核销事务中执行
 */
public interface IKdtxUnWfPlugin extends IWriteOffBasePlugin {

    default void kdtxBackWfPlugin(List<DynamicObject> records) {
    }
}
