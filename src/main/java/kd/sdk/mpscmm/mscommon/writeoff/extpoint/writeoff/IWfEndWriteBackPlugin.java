/*
 * handleDbRouteKey lists the route keys a plugin handles, and endWriteBack receives one route key
 * with its records. By default the list is empty and the body does nothing.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销结束回写扩展插件：回写单据后按库执行
 */
public interface IWfEndWriteBackPlugin extends IWriteOffBasePlugin {

    /**
     * 插件处理的dbroute
     */
    default Set<String> handleDbRouteKey() {
        return Collections.emptySet();
    }

    default void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
    }
}
