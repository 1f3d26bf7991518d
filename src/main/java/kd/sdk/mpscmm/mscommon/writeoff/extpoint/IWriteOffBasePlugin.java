/*
 * Base contract for every write-off plugin. The defaults declare no write-off types and no extra
 * fields, so a plugin that overrides nothing applies nowhere.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * 核销扩展插件基础接口：插件只对其声明的核销类别生效
 */
public interface IWriteOffBasePlugin {

    /**
     * 插件适用的核销类别id，默认不适用任何核销类别
     */
    default Set<Long> getWriteOffTypeIds() {
        return Collections.emptySet();
    }

    /**
     * 插件需要加载的实体字段，key为实体编码，value为字段集合
     */
    default Map<String, Set<String>> preparePropKey() {
        return Collections.emptyMap();
    }
}
