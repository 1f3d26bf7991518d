/*
 * Immutable pair of field keys created through build: the promoter key is looked up in a match
 * group's key map, and the target key becomes the query field in
 * MatchRelationConfig.getHintFilter.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.io.Serializable;

/**
 * 匹配条件：发起方字段与目标方字段的值相等（字段为查询结果的行键，如 billentry.material）
 */
public class MatchConditionConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String srcField;
    private final String tgtField;

    private MatchConditionConfig(String srcField, String tgtField) {
        this.srcField = srcField;
        this.tgtField = tgtField;
    }

    public static MatchConditionConfig build(String srcField, String tgtField) {
        return new MatchConditionConfig(srcField, tgtField);
    }

    public String getSrcField() {
        return srcField;
    }

    public String getTgtField() {
        return tgtField;
    }

    @Override
    public String toString() {
        // Renders as "src=tgt", e.g. "billentry.material=billentry.material".
        return srcField + "=" + tgtField;
    }
}
