/*
 * Builds the reverse write-off log. addTaskEntry issues a global id for each task and, when a log
 * is given, appends the task to it. save writes the log and its task entries as one msmod_unwflog
 * object. Tasks must be added before save, because save copies only the tasks present at that
 * moment.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;

/**
 * 反核销日志（msmod_unwflog）
 */
public class UnWriteOffLogHelper {

    /**
     * 登记一个最终一致性任务，返回任务id
     */
    public static Long addTaskEntry(UnWriteOffLog unWriteOffLog, String taskName, String serviceNumber, String serviceName,
                                    String businessId, Param param) {
        // The id is issued even when no log is passed, so callers always get a task id.
        Long taskId = DB.genGlobalLongId();
        if (unWriteOffLog != null) {
            // Param is serialized to JSON only when the log asks for parameters; otherwise the
            // task stores null.
            String paramStr = unWriteOffLog.isLogParam() ? JSON.toJSONString(param) : null;
            unWriteOffLog.getTasks().add(new UnWriteOffLog.Task(taskId, taskName, serviceNumber, serviceName, businessId, paramStr));
        }
        return taskId;
    }

    /**
     * 在独立事务中保存日志，反核销回滚时日志仍保留
     */
    public static void save(UnWriteOffLog unWriteOffLog) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msmod_unwflog");
        log.set("createdate", unWriteOffLog.getCreateDate());
        log.set("status", unWriteOffLog.getStatus());
        log.set("recordids", unWriteOffLog.getRecordIds());
        log.set("chargeoff", unWriteOffLog.isChargeOff());
        log.set("careason", unWriteOffLog.getCaReason());
        log.set("errormsg", unWriteOffLog.getErrorMsg());
        DynamicObjectCollection entries = log.getDynamicObjectCollection("taskentry");
        for (UnWriteOffLog.Task task : unWriteOffLog.getTasks()) {
            DynamicObject entry = entries.addNew();
            entry.set("taskid", task.taskId);
            entry.set("taskname", task.taskName);
            entry.set("servicenumber", task.serviceNumber);
            entry.set("servicename", task.serviceName);
            entry.set("businessid", task.businessId);
            entry.set("param", task.param);
        }
        // try-with-resources closes the handle right after the save, ending the new transaction
        // before control returns to the caller's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }
}
