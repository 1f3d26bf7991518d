/*
 * Wraps a scheme set object and keeps only the bill rows that apply to one bill entity and one
 * operation. The write-off type is read from the wrapped object whenever getWriteOffTypeId is
 * called.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 工作流核销方案集（msmod_schemeset）中与本次单据操作匹配的部分
 */
public class WorkflowSchemeConfig extends AbstractObjConfig {

    private static final long serialVersionUID = 1L;

    private final List<WorkflowBillOperateConfig> operateConfigs = new ArrayList<>(4);

    private WorkflowSchemeConfig(DynamicObject schemeSet) {
        super(schemeSet);
    }

    /**
     * 取方案集中单据实体与操作都匹配的单据分录
     */
    public static WorkflowSchemeConfig build(DynamicObject schemeSet, String operationKey, String billEntity) {
        WorkflowSchemeConfig config = new WorkflowSchemeConfig(schemeSet);
        for (DynamicObject schemeBill : schemeSet.getDynamicObjectCollection("msmod_scheme_bill")) {
            // The entity number is reached through writeoffbill and then wfbill, so both
            // references must be set on every row.
            String entity = schemeBill.getDynamicObject("writeoffbill").getDynamicObject("wfbill").getString("number");
            // writeoffop holds comma-separated operation keys compared as exact tokens;
            // "save,submit" matches "submit", but a token with surrounding spaces would not.
            if (billEntity.equals(entity) && Arrays.asList(schemeBill.getString("writeoffop").split(",")).contains(operationKey)) {
                config.operateConfigs.add(WorkflowBillOperateConfig.build(schemeBill));
            }
        }
        return config;
    }

    public Long getWriteOffTypeId() {
        return DynamicObjectUtil.getPkValue(getObj().getDynamicObject("writeofftype"));
    }

    public List<WorkflowBillOperateConfig> getOperateConfigs() {
        return operateConfigs;
    }
}
