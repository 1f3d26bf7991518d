/*
 * Holds the source, field and text of one match condition for display. QWFFilter adds its text to
 * its string form.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

/**
 * 匹配条件的说明：来源、字段及条件文本。
 */
public class WriteOffMatchConditionInfo {

    private final String source;
    private final String field;
    private final String condition;

    public WriteOffMatchConditionInfo(String source, String field, String condition) {
        this.source = source;
        this.field = field;
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Example: source "rule", field "customer" and condition "=" give "rule[customer]:="; with
        // a null field the brackets are left out.
        return source + (field == null ? "" : "[" + field + "]") + ":" + condition;
    }
}
