/*
 * Gives two ways to veto a reversal: a per-record check that returns a boolean, and a list check
 * that signals by exception. Both defaults let the reversal go ahead.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销校验扩展插件：单条返回false或批量抛出异常表示不能反核销
 */
public interface IUnWriteOffCheckPlugin extends IWriteOffBasePlugin {

    default boolean check(DynamicObject record) {
        return true;
    }

    default void check(List<DynamicObject> wfRecordList) {
    }
}
