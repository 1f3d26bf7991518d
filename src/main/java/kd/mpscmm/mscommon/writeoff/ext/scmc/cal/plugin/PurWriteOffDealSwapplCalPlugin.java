package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/** 标准插件，实现不在本模块，不适用任何核销类别 */
public class PurWriteOffDealSwapplCalPlugin implements IWriteOffPlugin {
}
