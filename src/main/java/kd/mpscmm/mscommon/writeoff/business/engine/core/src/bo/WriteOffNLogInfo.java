/*
 * Collects the outcome of one run of a write-off type and turns it into a log data object of
 * entity msmod_wf_nlog. Callers set the error type and message and add each source bill.
 * getWfLogObj then copies the current state into one data object that is kept for the life of this
 * instance. Because it refreshes on every call, it should be called again after any change before
 * the log is saved.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 一个核销类别一次执行的核销日志（msmod_wf_nlog）。
 * 日志类型：N 成功；B 匹配失败；C 超额校验失败；D 执行了策略但未生成核销记录；E 执行报错。
 */
public class WriteOffNLogInfo {

    /**
     * Upper limit on the length of the message, bill number and bill id texts written to the log.
     */
    private static final int MAX_TEXT = 2000;

    private final WriteOffTypeConfig typeConfig;

    private String errorType;

    private String errorMessage;

    /**
     * True unless markTaskNotSend is called, and nothing here sets it back to true.
     */
    private boolean taskSend = true;

    /** 源头单据：单据实体 -> (单据主键 -> 单据编号) */
    private final Map<String, Map<Object, String>> srcBillInfos = new LinkedHashMap<>(4);

    private DynamicObject wfLogObj;

    public WriteOffNLogInfo(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void addSrcBillInfo(String billType, String billNo, Object billPk) {
        srcBillInfos.computeIfAbsent(billType, k -> new LinkedHashMap<>(16)).put(billPk, billNo);
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setErrorMessageStr(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * 核销任务未发出（事务已回滚）。
     */
    public void markTaskNotSend() {
        this.taskSend = false;
    }

    /**
     * 未成功（类型不是 N，含尚未定类型的）。
     */
    public boolean isError() {
        // A null error type counts as an error, so a run that never set a type is not reported as
        // a success.
        return !"N".equals(errorType);
    }

    /**
     * 日志数据对象，每次取时按当前信息刷新；保存后保留主键，再次保存即更新。
     */
    public DynamicObject getWfLogObj() {
        if (wfLogObj == null) {
            // The create date is set only the first time, so refreshing or saving again keeps the
            // first timestamp.
            wfLogObj = BusinessDataServiceHelper.newDynamicObject("msmod_wf_nlog");
            wfLogObj.set("createdate", new Date());
        }
        wfLogObj.set("writeofftype", typeConfig.getId());
        wfLogObj.set("errortype", errorType);
        wfLogObj.set("errormsg", StringUtils.left(errorMessage, MAX_TEXT));
        wfLogObj.set("tasksend", taskSend);
        StringBuilder billTypes = new StringBuilder();
        StringBuilder billNos = new StringBuilder();
        StringBuilder billIds = new StringBuilder();
        for (Map.Entry<String, Map<Object, String>> billInfo : srcBillInfos.entrySet()) {
            // Bill types are joined in the order they were added, e.g. "a,b".
            billTypes.append(billTypes.length() == 0 ? "" : ",").append(billInfo.getKey());
            for (Map.Entry<Object, String> bill : billInfo.getValue().entrySet()) {
                // Numbers and ids of all bill types go into one flat list each, in the same order,
                // so the n-th number belongs with the n-th id.
                billNos.append(billNos.length() == 0 ? "" : ",").append(bill.getValue());
                billIds.append(billIds.length() == 0 ? "" : ",").append(bill.getKey());
            }
        }
        wfLogObj.set("billtype", billTypes.toString());
        // Long lists are cut at 2000 characters and can end partway through a value.
        wfLogObj.set("billnos", StringUtils.left(billNos.toString(), MAX_TEXT));
        wfLogObj.set("billids", StringUtils.left(billIds.toString(), MAX_TEXT));
        return wfLogObj;
    }
}
