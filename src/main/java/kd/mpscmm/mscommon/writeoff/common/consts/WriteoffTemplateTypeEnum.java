/*
 * Maps each template entity number to its write-off record template type and supports lookup by
 * number.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 核销记录模板类型，值为核销记录单继承的模板实体
 */
public enum WriteoffTemplateTypeEnum {

    /** 左右模板 */
    TEMPLATE_LEFT_RIGHT("msmod_leftrighttpl"),
    /** 上下模板 */
    TEMPLATE_UP_DOWN("msmod_updowntpl"),
    /** 主辅模板 */
    TEMPLATE_MAIN_ASSIST("msmod_mainassisttpl");

    private final String templateNumber;

    WriteoffTemplateTypeEnum(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    /**
     * 按模板实体取模板类型，未知模板返回null
     */
    public static WriteoffTemplateTypeEnum getByTemplateNumber(String templateNumber) {
        for (WriteoffTemplateTypeEnum value : values()) {
            // The constant's number is on the left of equals, so a null argument matches nothing
            // and the method returns null instead of throwing.
            if (value.templateNumber.equals(templateNumber)) {
                return value;
            }
        }
        return null;
    }
}
