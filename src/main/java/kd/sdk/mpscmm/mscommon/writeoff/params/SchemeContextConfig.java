/*
 * Carries a scheme id and three execution flags into a strategy. Every field is final and set once
 * in the constructor, so an instance cannot change after it is built.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.io.Serializable;

/**
 * 核销方案的执行上下文：方案及其执行方式（单选、仅相等、相等优先）
 */
public class SchemeContextConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long schemeId;
    private final boolean single;
    private final boolean onlyEquals;
    private final boolean equalsFirst;

    /**
     * Arguments are in the order schemeId, single, onlyEquals, equalsFirst. Swapping two booleans
     * still compiles but changes behaviour without any error.
     */
    public SchemeContextConfig(Long schemeId, boolean single, boolean onlyEquals, boolean equalsFirst) {
        this.schemeId = schemeId;
        this.single = single;
        this.onlyEquals = onlyEquals;
        this.equalsFirst = equalsFirst;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    /** 单选核销：一对一执行，不做Hint匹配 */
    public boolean isSingle() {
        return single;
    }

    /** 仅核销数量/金额相等的对象 */
    public boolean isOnlyEquals() {
        return onlyEquals;
    }

    /** 先核销数量/金额相等的对象，再按顺序核销 */
    public boolean isEqualsFirst() {
        return equalsFirst;
    }

    @Override
    public String toString() {
        // For example, scheme 7 with only onlyEquals set prints SchemeContextConfig[scheme=7,
        // single=false, onlyEquals=true, equalsFirst=false].
        return "SchemeContextConfig[scheme=" + schemeId + ", single=" + single + ", onlyEquals=" + onlyEquals
                + ", equalsFirst=" + equalsFirst + "]";
    }
}
