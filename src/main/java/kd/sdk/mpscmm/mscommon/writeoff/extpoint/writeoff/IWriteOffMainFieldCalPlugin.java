/*
 * Computes a bill's write-off quantity in three steps: name the fields to load, say which entry
 * holds them, then compute from the loaded bill. By default nothing is loaded.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销单据主表字段计算扩展插件：由核销列配置指定，计算单据的核销数量
 */
public interface IWriteOffMainFieldCalPlugin extends IWriteOffBasePlugin {

    /**
     * 计算需要查询的字段
     */
    default List<String> calNeedFields() {
        return Collections.emptyList();
    }

    /**
     * 字段所在的分录，null表示单据头
     */
    default String mainFieldEntry() {
        return null;
    }

    /**
     * 由查询出的单据计算核销数量
     */
    default BigDecimal mainFieldCal(DynamicObject bill) {
        // The default null means this plugin computes no quantity.
        return null;
    }
}
