/*
 * One msmod_scheme_bill row: the primary key of the write-off bill config it refers to, plus one
 * SchemeContextConfig per schemeentry row. WorkflowSchemeConfig builds these only for rows whose
 * entity and operation match the current request.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 方案集中一个单据操作触发的核销方案（msmod_scheme_bill 分录及其方案子分录）
 */
public class WorkflowBillOperateConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key of the writeoffbill reference, i.e. the id of the matching WriteOffBillConfig.
     */
    private final Long writeOffBillId;
    private final List<SchemeContextConfig> schemeContextConfigs = new ArrayList<>(4);

    private WorkflowBillOperateConfig(Long writeOffBillId) {
        this.writeOffBillId = writeOffBillId;
    }

    public static WorkflowBillOperateConfig build(DynamicObject schemeBill) {
        WorkflowBillOperateConfig config = new WorkflowBillOperateConfig(DynamicObjectUtil.getPkValue(schemeBill.getDynamicObject("writeoffbill")));
        for (DynamicObject schemeRow : schemeBill.getDynamicObjectCollection("schemeentry")) {
            // Keeps schemeentry row order; the single, onlyequals and equalsfirst fields map to
            // the constructor arguments in that order.
            config.schemeContextConfigs.add(new SchemeContextConfig(DynamicObjectUtil.getPkValue(schemeRow.getDynamicObject("scheme")),
                    schemeRow.getBoolean("single"), schemeRow.getBoolean("onlyequals"), schemeRow.getBoolean("equalsfirst")));
        }
        return config;
    }

    public Long getWriteOffBillId() {
        return writeOffBillId;
    }

    public List<SchemeContextConfig> getSchemeContextConfigs() {
        return schemeContextConfigs;
    }
}
