/*
 * Lets a plugin shape how source and target bills are matched. It can declare which rules it
 * serves, give the traceability relation, add match conditions, and supply per-value or per-group
 * filters. The defaults return empty sets, null conditions and null filters, so a plugin that
 * overrides nothing changes no matching.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 核销匹配扩展插件：只对其声明的核销类别和匹配规则生效
 */
public interface IMatchPlugin extends IWriteOffBasePlugin {

    /**
     * 插件适用的匹配规则id，默认不适用任何匹配规则
     */
    default Set<Long> getMachRuleIds() {
        return Collections.emptySet();
    }

    /**
     * 源单与目标单的botp追溯关系
     */
    default String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        // The default returns the string trackNone for any pair of configurations.
        return "trackNone";
    }

    /**
     * The default null adds no extra match conditions for this object.
     */
    default List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObject) {
        return null;
    }

    /**
     * 按匹配值提供查找目标实体的过滤条件，null表示不提供
     */
    default QFilter getMatchFilter(Object value, String curEntity, String findEntity) {
        return null;
    }

    /**
     * 批量为匹配组设置扩展匹配信息（写入WriteOffGroupArgs）
     */
    default void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> groupArgs) {
    }
}
