/*
 * Saves write-off log objects in one batch. On failure it first stamps each log with an error type
 * and message.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;

/**
 * 核销日志（msmod_wf_nlog）保存。
 */
public class WriteOffLogHelper {

    /**
     * 保存日志；已保存过的日志更新为当前信息。
     */
    public static void saveLogs(List<WriteOffNLogInfo> logs) {
        // Null or empty input returns without saving.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        DynamicObject[] logObjs = new DynamicObject[logs.size()];
        for (int i = 0; i < logs.size(); i++) {
            logObjs[i] = logs.get(i).getWfLogObj();
        }
        SaveServiceHelper.save(logObjs);
    }

    /**
     * 执行报错时保存日志：未定类型的记为 E，并记下异常信息。
     */
    public static void saveLogsWithExeption(List<WriteOffNLogInfo> logs, Exception e) {
        // A null list returns at once; an empty list reaches saveLogs, which also returns without
        // saving.
        if (logs == null) {
            return;
        }
        for (WriteOffNLogInfo log : logs) {
            if (log.getErrorType() == null) {
                log.setErrorType("E");
            }
            // When the exception has no message, its class name is stored instead, so the message
            // is never null.
            log.setErrorMessageStr(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
        saveLogs(logs);
    }
}
