/*
 * Receives one database route key with its reversed records. The default body is empty, so only
 * plugins that override it do any work.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销反写后置扩展插件：反写单据后按库执行
 */
public interface IUnWfEndWriteBackPlugin extends IWriteOffBasePlugin {

    default void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
    }
}
