/*
 * One match-entry row of a scheme: the promoter alias, the target alias, the onhint flag and the
 * conditions read from conditionentry. MatchRuleConfig builds these and selects them by promoter.
 * getHintFilter combines the conditions with the current match groups to produce target-side
 * filters, one per condition.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 匹配关系：发起方单据（别名）按匹配条件查找目标方单据（别名）
 */
public class MatchRelationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long matchId;
    private final String promoterKey;
    private final String targetBillTypeKey;
    private final boolean onHint;
    /**
     * Conditions in row order; filled only by build, and returned directly, so a caller's changes
     * affect this config.
     */
    private final List<MatchConditionConfig> hintConfigs = new ArrayList<>(4);

    private MatchRelationConfig(Long matchId, String promoterKey, String targetBillTypeKey, boolean onHint) {
        this.matchId = matchId;
        this.promoterKey = promoterKey;
        this.targetBillTypeKey = targetBillTypeKey;
        this.onHint = onHint;
    }

    /**
     * 由方案的匹配分录行构建
     */
    public static MatchRelationConfig build(DynamicObject matchEntry) {
        // matchId is the primary key of the match-entry row.
        MatchRelationConfig config = new MatchRelationConfig(DynamicObjectUtil.getPkValue(matchEntry),
                matchEntry.getString("promoter"), matchEntry.getString("target"), matchEntry.getBoolean("onhint"));
        for (DynamicObject condition : matchEntry.getDynamicObjectCollection("conditionentry")) {
            config.hintConfigs.add(MatchConditionConfig.build(condition.getString("srcfield"), condition.getString("tgtfield")));
        }
        return config;
    }

    public Long getMatchId() {
        return matchId;
    }

    public String getPromoterKey() {
        return promoterKey;
    }

    public String getTargetBillTypeKey() {
        return targetBillTypeKey;
    }

    public boolean isOnHint() {
        return onHint;
    }

    public List<MatchConditionConfig> getHintConfigs() {
        return hintConfigs;
    }

    /**
     * 目标方查询条件：每个匹配条件的目标字段取值于各匹配组的发起方字段值。
     * 有分组缺少条件值时返回空条件（1 != 1）。
     */
    public List<QFilter> getHintFilter(List<WriteOffMatchGroup> groups, String wfMainFieldId) {
        // For each condition, collects the distinct promoter values across all groups into a
        // single "in" filter on the target field.
        List<QFilter> filters = new ArrayList<>(hintConfigs.size());
        for (MatchConditionConfig condition : hintConfigs) {
            // LinkedHashSet removes duplicates, so groups with values 10, 10 and 12 give "in (10,
            // 12)".
            Set<Object> values = new LinkedHashSet<>(16);
            for (WriteOffMatchGroup group : groups) {
                Object value = group.getMatchKeys().get(condition.getSrcField());
                // One missing value anywhere aborts the whole result: the method returns a single
                // never-true filter instead of dropping that condition, so no target rows can
                // match.
                if (value == null) {
                    return Collections.singletonList(CommonHelper.getEmptyFilter());
                }
                values.add(value);
            }
            filters.add(new QFilter(condition.getTgtField(), "in", values));
        }
        // With no conditions the returned list is empty.
        return filters;
    }

    @Override
    public String toString() {
        // For example "A->B[billentry.material=billentry.material]".
        return promoterKey + "->" + targetBillTypeKey + hintConfigs;
    }
}
