/*
 * Lets a plugin add values to an inclusion filter of a type's bill configuration, given the config
 * id, the entity and the field. The default null adds none.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销类别扩展插件
 */
public interface IWriteOffTypePlugin extends IWriteOffBasePlugin {

    /**
     * 为核销类别单据配置的“包含”过滤行追加取值
     */
    default List<String> addWfTypeFilterValue(Long wfTypeBillConfigId, String entity, String fieldName) {
        return null;
    }
}
