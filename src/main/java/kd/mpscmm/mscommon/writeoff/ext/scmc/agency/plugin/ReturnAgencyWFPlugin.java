/*
 * Write-off plugin that applies only to HXLB_WTDX_SALES_RETURN. It returns a one-element id set,
 * so CommonUtils.isJump skips it for every other type.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/** 标准插件，实现不在本模块 */
public class ReturnAgencyWFPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN);
    }
}
