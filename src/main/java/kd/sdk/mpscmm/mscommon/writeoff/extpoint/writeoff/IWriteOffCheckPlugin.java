/*
 * Offers per-record checks with and without throwing, a batch check, and a message for over-limit
 * results. Every default passes, so a plugin blocks write-off only by overriding a method.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销校验扩展插件，返回false表示校验不通过
 */
public interface IWriteOffCheckPlugin extends IWriteOffBasePlugin {

    default boolean check(DynamicObject recordBill) {
        return true;
    }

    default boolean checkWithoutException(DynamicObject recordBill) {
        return true;
    }

    /**
     * Checks all records together. The default true lets the whole batch through.
     */
    default boolean batchCheck(List<DynamicObject> recordBills) {
        return true;
    }

    /**
     * 超额校验提示信息，空表示不提供
     */
    default String overCheckInfo(List<WriteOffOverCheckResult> checkResults) {
        return null;
    }
}
