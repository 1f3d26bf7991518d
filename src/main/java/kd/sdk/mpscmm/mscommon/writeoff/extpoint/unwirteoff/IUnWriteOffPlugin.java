/*
 * Groups optional hooks around reversal: deleting bills that write-off generated, a veto before
 * records are deleted, a per-record step, and back-write SQL. Every default does nothing.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销扩展插件，插件只需实现关心的方法
 */
public interface IUnWriteOffPlugin extends IWriteOffBasePlugin {

    /**
     * 删除核销自动生成的单据
     */
    default void autoBillDelete(String billType, List<Long> idList) {
    }

    /**
     * 删除核销记录前，抛出异常则不删除
     */
    default void beforeWfRecordDelete(List<DynamicObject> records) {
    }

    /**
     * Per-record step run before that record is reversed. The default is empty.
     */
    default void beforeBackWriteOff(DynamicObject record) {
    }

    /**
     * 构建反写sql，key为dbroute，value为sql及其参数列表
     */
    default Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // The default null means this plugin contributes no back-write SQL.
        return null;
    }
}
