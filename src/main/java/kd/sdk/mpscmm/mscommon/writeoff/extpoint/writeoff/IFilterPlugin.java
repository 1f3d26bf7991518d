package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销过滤扩展插件
 */
public interface IFilterPlugin extends IWriteOffBasePlugin {
}
