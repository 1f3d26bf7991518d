/*
 * Built from the scheme object itself, so the rule's id equals the scheme id. build wraps each
 * matchentry row in a MatchRelationConfig, in row order. getByPromoter selects relations by
 * promoter alias.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配规则：核销方案的匹配关系分录（规则id即方案id）
 */
public class MatchRuleConfig extends AbstractObjConfig {

    private static final long serialVersionUID = 1L;

    private final List<MatchRelationConfig> relations = new ArrayList<>(4);

    private MatchRuleConfig(DynamicObject schemeObj) {
        super(schemeObj);
    }

    public static MatchRuleConfig build(DynamicObject schemeObj) {
        MatchRuleConfig config = new MatchRuleConfig(schemeObj);
        for (DynamicObject matchEntry : schemeObj.getDynamicObjectCollection("matchentry")) {
            config.relations.add(MatchRelationConfig.build(matchEntry));
        }
        return config;
    }

    /**
     * 以指定单据别名为发起方的匹配关系
     */
    public List<MatchRelationConfig> getByPromoter(String billAlias) {
        // Returns a new list in entry order, empty when nothing matches, so callers may change it
        // freely.
        List<MatchRelationConfig> result = new ArrayList<>(relations.size());
        for (MatchRelationConfig relation : relations) {
            // Exact, case-sensitive comparison of the alias.
            if (relation.getPromoterKey().equals(billAlias)) {
                result.add(relation);
            }
        }
        return result;
    }
}
