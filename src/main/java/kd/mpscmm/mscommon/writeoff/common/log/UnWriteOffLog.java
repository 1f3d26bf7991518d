/*
 * Mutable record of one reverse write-off run. The constructor fixes the record ids, the
 * charge-off flag, the reason and whether call parameters are logged. Status starts as success,
 * and markFail switches it to failure. getTasks hands out the live task list, so callers record
 * eventual-consistency calls by adding Task objects to it.
 */
package kd.mpscmm.mscommon.writeoff.common.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 反核销执行日志：一次反核销的记录、结果和发出的最终一致性任务
 */
public class UnWriteOffLog {

    /**
     * Taken when the object is built, not when the run finishes.
     */
    private final Date createDate = new Date();
    private final String recordIds;
    private final boolean chargeOff;
    private final String caReason;
    /**
     * 是否记录最终一致性调用参数
     */
    private final boolean logParam;
    /**
     * Y：成功，N：失败
     */
    private String status = "Y";
    /**
     * Stays null unless markFail is called.
     */
    private String errorMsg;
    /**
     * Returned directly by getTasks, so the additions a caller makes land here.
     */
    private final List<Task> tasks = new ArrayList<>(8);

    public UnWriteOffLog(String recordIds, boolean chargeOff, String caReason, boolean logParam) {
        this.recordIds = recordIds;
        this.chargeOff = chargeOff;
        this.caReason = caReason;
        this.logParam = logParam;
    }

    /**
     * This is the only way to change status, and nothing sets it back to Y. If it is called more
     * than once, the last message wins.
     */
    public void markFail(String errorMsg) {
        this.status = "N";
        this.errorMsg = errorMsg;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getRecordIds() {
        return recordIds;
    }

    public boolean isChargeOff() {
        return chargeOff;
    }

    public String getCaReason() {
        return caReason;
    }

    public boolean isLogParam() {
        return logParam;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    /**
     * 一次最终一致性调用
     */
    public static class Task {
        /**
         * Task is an immutable value whose fields are set once in the constructor.
         */
        public final Long taskId;
        public final String taskName;
        public final String serviceNumber;
        public final String serviceName;
        public final String businessId;
        public final String param;

        public Task(Long taskId, String taskName, String serviceNumber, String serviceName, String businessId, String param) {
            this.taskId = taskId;
            this.taskName = taskName;
            this.serviceNumber = serviceNumber;
            this.serviceName = serviceName;
            this.businessId = businessId;
            this.param = param;
        }
    }
}
