/*
 * Turns a JSON condition expression into a CRCondition and never returns null.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.botp.CRCondition;

/**
 * 条件表达式解析
 */
public class ConditionHelper {

    /**
     * 解析条件的JSON串，空串得到没有过滤行的条件
     */
    public static CRCondition parseCondtion(String condtionExpr) {
        // A null or blank string, or JSON that parses to null, falls back to a new empty
        // CRCondition.
        CRCondition condition = condtionExpr == null || condtionExpr.trim().isEmpty() ? null : JSON.parseObject(condtionExpr, CRCondition.class);
        return condition == null ? new CRCondition() : condition;
    }
}
