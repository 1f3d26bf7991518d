/*
 * Wraps a scheme object and builds its MatchRuleConfig eagerly from the same object, so
 * getMatchRuleId returns the same value as getId.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销方案（msmod_scheme）
 */
public class SchemeConfig extends AbstractObjConfig {

    private static final long serialVersionUID = 1L;

    private final MatchRuleConfig matchRuleConfig;

    private SchemeConfig(DynamicObject schemeObj) {
        super(schemeObj);
        this.matchRuleConfig = MatchRuleConfig.build(schemeObj);
    }

    public static SchemeConfig build(DynamicObject schemeObj) {
        return new SchemeConfig(schemeObj);
    }

    public Long getMatchRuleId() {
        return matchRuleConfig.getId();
    }

    public MatchRuleConfig getMatchRuleConfig() {
        return matchRuleConfig;
    }

    /** 无条件核销：不按匹配规则查找目标单据 */
    public boolean isNoCondition() {
        // Reads the nocondition flag from the wrapped object on each call, so it needs obj, which
        // is absent on a deserialized copy.
        return getObj().getBoolean("nocondition");
    }
}
