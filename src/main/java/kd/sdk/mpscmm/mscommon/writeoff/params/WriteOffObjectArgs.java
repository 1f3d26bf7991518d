/*
 * Wraps a write-off object so it can be handed to plugin hooks such as
 * IMatchPlugin.matchCondition.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 传给插件的核销对象参数。
 */
public class WriteOffObjectArgs {

    public WriteOffObjectArgs(WriteOffObjectBase writeOffObject) {
    }
}
