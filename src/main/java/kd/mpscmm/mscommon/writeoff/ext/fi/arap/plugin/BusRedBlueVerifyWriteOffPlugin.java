/*
 * Plugin for both the write-off and eventual-consistency extension points, built with a mode
 * string and declaring nothing else.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/** 标准插件，实现不在本模块，不适用任何核销类别 */
public class BusRedBlueVerifyWriteOffPlugin implements IWriteOffPlugin, IKdtxWfPlugin {

    public BusRedBlueVerifyWriteOffPlugin(String wfMode) {
    }
}
