package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 匹配插件给出的一个匹配条件：源字段值须等于目标单据的字段。
 */
public class MatchPluginResult {

    private final String targetField;
    private final Object value;

    public MatchPluginResult(String targetField, Object value) {
        this.targetField = targetField;
        this.value = value;
    }

    public String getTargetField() {
        return targetField;
    }

    public Object getValue() {
        return value;
    }
}
