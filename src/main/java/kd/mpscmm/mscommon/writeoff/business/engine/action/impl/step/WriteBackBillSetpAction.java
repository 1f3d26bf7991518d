/*
 * When the current write-off type is running a write-off, this step either records why no
 * write-off records were produced or saves the records and writes results back to business bills.
 * doAction reads the record manager held by the type context. With no records, manual mode always
 * throws and automatic mode only sets the log's error type. Otherwise handleRecordSave opens a new
 * transaction in which the snapshot is saved before the over-limit check runs. It then persists
 * records, writes back bills, runs plugins and generates automatic bills, and only then records
 * metrics and marks the log successful. Any exception in the transaction marks it for rollback and
 * is rethrown.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxWriteOffService;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfRollbackListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfSnapListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * @Description: 回写单据信息
 */
public class WriteBackBillSetpAction extends AbstractWriteOffStepAction {

    @Override
    protected boolean isSkipAction() {
        // The step is skipped whenever the type context does not report a write-off, so none of
        // the saving or write-back below runs in that case.
        return !getExecuteContext().isWriteOff();
    }

    @Override
    protected void doAction() {
        // 获取执行日志
        WriteOffNLogInfo logInfo = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
        // Both logInfo and writeOffTypeContext come from shared contexts, so the error types set
        // below end up in the log entry for this write-off type id.
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
        // An empty record manager ends the step early: no relation update, no transaction and no
        // save happen.
        if (recordManager.isEmpty()) {
            if (writeOffTypeContext.isManualWriteOff()) {
                manualHandleNoneRecord();
            } else {
                Map<String, Object> custParams = writeOffTypeContext.getCustParams();
                // The automatic path picks the error type from the custom parameters: "D" with a
                // message when an execute strategy was supplied, otherwise "B" with no message.
                if (custParams.get("executeStrategy") != null) {
                    logInfo.setErrorType("D");
                    StringBuilder errorMsg = new StringBuilder();
                    Set<String> strategyNames = (Set<String>) custParams.get("strategyName");
                    // A missing or empty "strategyName" set leaves only the generic no-record
                    // text. Otherwise the set's string form leads it, e.g. names A and B give "[A,
                    // B]" followed by that text.
                    if (strategyNames != null && !strategyNames.isEmpty()) {
                        errorMsg.append(String.valueOf(strategyNames));
                    }
                    errorMsg.append(EngineLang.noneRecordGenerate());
                    logInfo.setErrorMessageStr(errorMsg.toString());
                }else {
                    logInfo.setErrorType("B");
                }
            }
            // Return here so that handleRecordSave never sees an empty record list.
            return;
        }

        handleRecordSave(logInfo, writeOffTypeContext);
    }

    /**
     * 手工核销处理无生成核销记录的情况
     */
    private void manualHandleNoneRecord() {
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        // Only manual write-off reaches this method, and the request parameter is cast to the
        // manual type to read the selected scheme.
        AbstractManualReqParam reqParam = (AbstractManualReqParam) wfExecuteContext.getReqParam();
        // 非智能配对才进行校验
        // 1、无匹配数据生成,则提示 [当前核销方案“%s”下无匹配的数据，请重新选择核销方案或重新选择数据核销。 ]。
        if (!writeOffTypeContext.isMatch()) {
            // The scheme is looked up by the request's scheme id together with the current type
            // id, only to put its name into the error message.
            SchemeConfig schemeConfigById = wfExecuteContext.getConfigManager().getSchemeConfigById(reqParam.getSchemeContextConfig().getSchemeId(),
                writeOffTypeContext.getTypeConfig().getId());
            throw new KDBizException(
                String.format(ResManager.loadKDString("当前核销方案“%s”下无匹配的数据，请重新选择核销方案或重新选择数据核销。",
                    "ManualWfGroupExecutor_0", "mpscmm-mscommon-writeoff", new Object[0]), schemeConfigById.getName()));
        }
        // 2、若方案中数量/金额相等取值为真,仍然无数据生成时,提示 [数量/金额相等为是，主方单据分录的本次核销基本数量和辅方单据分录的本次核销基本数量必须相等才能核销，请重新选择数据核销。 ]。
        if (reqParam.getSchemeContextConfig().isOnlyEquals()) {
            // The checks run in order and each one throws, so this method never returns normally.
            // Non-matching mode fails first, then the equal-quantity rule, then the generic
            // message.
            throw new KDBizException(ResManager.loadKDString(
                    "数量/金额相等为是，主方单据分录的本次核销基本数量和辅方单据分录的本次核销基本数量必须相等才能核销，请重新选择数据核销。",
                    "WriteOffBillDispatcher_1", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        // 3、其他报错：手工核销操作的单据未生成核销
        throw new KDBizException(EngineLang.noneRecordGenerate());
    }

    /**
     * 保存核销记录并回写业务单据
     */
    private void handleRecordSave(WriteOffNLogInfo logInfo, WriteOffTypeContext writeOffTypeContext) {
        // Record relations are updated before the new transaction opens, using the shared sequence
        // map and the sequence-code-rule flag from the write-off parameters.
        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
        // 更新关联关系
        recordManager.updateRecordsRelation(writeOffTypeContext.getTypeConfig(), getWFExecuteContext().getSeqMap(),
            getWFExecuteContext().getWfParam().isWfSeqCodeRule());

        // 开启新事务
        try (TXHandle tx = TX.requiresNew()) {
            // The inner try catches every failure inside the transaction, including the over-limit
            // exception thrown below, so the rollback is marked before the exception leaves.
            try {
                // 回写单据
                List<WriteOffOverCheckResult> checkResults = Collections.emptyList();

                // 获取快照上下文
                WFSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
                // 增加事务监听器
                TX.addCommitListener(new WfSnapListener(snapshotContext));
                // 保存快照
                snapshotContext.saveWfSnapShoot();

                // 超额校验
                try (AlgoContext context = Algo.newContext()) {
                    // The snapshot must already be saved for checkPass to inspect it. An empty
                    // result means no over-limit was found, and the Algo context is closed as soon
                    // as the check finishes.
                    checkResults = snapshotContext.checkPass();
                }
                // 若超额不为空 则核销不通过
                if (!checkResults.isEmpty()) {
                    // 记录日志
                    logInfo.setErrorType("C");
                    // 删除快照
                    snapshotContext.deleteSnapShoots();
                    // 获取超额校验信息
                    CheckPluginProxy pluginProxy = getExecuteContext().getPluginFactory()
                        .createCheckPluginProxy(writeOffTypeContext.getTypeConfig());
                    // The check plugin turns the over-limit results into readable text. That text
                    // is embedded in the exception, which the catch below turns into a rollback.
                    String overCheckInfo = pluginProxy.overCheckInfo(checkResults);
                    throw new KDBizException(
                        ResManager.loadKDString("核销反写超额校验失败：{0}", "WfSnapShootHolder_3", "mpscmm-mscommon-writeoff", overCheckInfo));
                }

                // 调用KDTX等核销平台服务
                try (TraceSpan trace = Tracer.create("WriteOff-callKDTXService", "callKDTXService")) {
                    // The whole platform call runs inside one trace span, so its duration is
                    // traced separately from the snapshot check.
                    callKDTXService();
                }

                // 增加核销成功的埋点
                recordMetrics(writeOffTypeContext);
                // "N" is set only after every earlier step has succeeded, because any exception
                // skips these lines.
                logInfo.setErrorType("N");
                // Logs are saved unless the "isNotWriteLog" parameter is exactly Boolean TRUE; a
                // missing or non-boolean value still saves the log.
                if (!Boolean.TRUE.equals(getWFExecuteContext().getParam("isNotWriteLog"))) {
                    WriteOffLogHelper.saveLogs(Collections.singletonList(logInfo));
                }
            } catch (Exception ex) {
                // Marking rollback, flagging the log as not sent and logging the stack trace all
                // happen before the rethrow, so callers still see the original exception.
                tx.markRollback();
                logInfo.markTaskNotSend();
                log.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
                throw ex;
            }
        }
    }

    /**
     * KDTX核销服务调用 KD中间业务层核销服务
     *
     */
    private void callKDTXService() {
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        WriteOffNLogInfo writeOffLog = writeOffTypeContext.getWriteOffLog();
        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
        WFSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
        WriteOffTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
        // The same record list feeds the save, the platform record write, the write-back map and
        // the plugin call below.
        List<DynamicObject> writeoffRecords = recordManager.getRecordObjs();
        boolean isManualWriteOff = writeOffTypeContext.isManualWriteOff();
        // 收集业务键
        Set<String> businessInfos = new HashSet<>(16);
        // Business keys from all records are merged into one set, so keys shared by several
        // records are passed to the service once.
        for (DynamicObject wfRecord : writeoffRecords) {
            // 获取businessKeys
            Set<String> businessKeys = CommonUtils.buildBusinessKeys(wfRecord, typeConfig);
            businessInfos.addAll(businessKeys);
        }
        // 保存核销记录
        DynamicObject[] records = writeoffRecords.toArray(new DynamicObject[writeoffRecords.size()]);
        // The records are persisted through the save service before they are handed to
        // KdtxWriteOffService.
        SaveServiceHelper.save(records);
        // billSaveSuccess is shared between the service and the rollback listener registered
        // further down.
        Map<String, List<Object>> billSaveSuccess = new HashMap<>(16);
        KdtxWriteOffService service = new KdtxWriteOffService(businessInfos, typeConfig, isManualWriteOff, billSaveSuccess, wfExecuteContext);
        service.setWriteOffLog(writeOffLog);
        // 核销记录写入核销平台
        service.kdtxWriteOffRecord(typeConfig, writeoffRecords);
        // The write-back statements from the record manager and from the write-off plugin are
        // merged into one map before a single write-back call.
        Map<String, Map<String, List<Object[]>>> writeBackSQLs = new HashMap<>(16);
        // 回写SQL构建
        MapUtils.add(writeBackSQLs, recordManager.getGenerateWriteBackSql());
        WriteOffPluginProxy writeOffPluginProxy = getExecuteContext().getPluginFactory().createWriteOffPluginProxy(typeConfig);
        MapUtils.add(writeBackSQLs, writeOffPluginProxy.buildBackSql(recordManager.getRecordObjs()));
        Map<Long, List<DynamicObject>> writeoffRecordMap = new HashMap<>(4);
        // The record map has one entry, keyed by the current type id.
        writeoffRecordMap.put(typeConfig.getId(), writeoffRecords);
        // 回写
        service.kdtxBackWriteBill(writeBackSQLs, snapshotContext.getSnapShootIdMap(), writeoffRecordMap);
        // 记录参数
        List<Map<String, Object>> recordKdtxParams = recordManager.getRecordKdtxParams(isManualWriteOff);
        // 调用核销插件
        service.kdtxWfPlugin(writeoffRecords, recordKdtxParams);
        // The automatic bills are merged before the rollback listener is registered. The listener
        // is added to the transaction before autoGenerateBillService runs.
        Map<String, List<DynamicObject>> mergedAutoBill = writeOffTypeContext.getAutoBillContext().mergeAutoBill();
        // 注册回滚监听器
        TX.addCommitListener(new WfRollbackListener(billSaveSuccess));
        // 自动生成单据
        service.autoGenerateBillService(mergedAutoBill);

    }

    /**
     * 构造可观测性的埋点
     *
     * @param writeOffTypeContext 核销类型上下文
     */
    private void recordMetrics(WriteOffTypeContext writeOffTypeContext) {
        WriteOffTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
        Long typeConfigId = typeConfig.getId();
        // Metrics are recorded only for the two type ids compared here; every other write-off type
        // skips this method's body.
        if (WriteOffTypeIdConst.HXLB_PUR.equals(typeConfigId) || WriteOffTypeIdConst.HXLB_SALE.equals(typeConfigId)) {
            try {
                WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
                Map<String, String> values = new HashMap<>();
                values.put("op", "writeback");
                values.put("typeId", String.valueOf(typeConfig.getId()));
                values.put("typeName", typeConfig.getName());
                values.put("dataCount", String.valueOf(recordManager.getRecordObjs().size()));
                // Cost is the current time minus the context start time in milliseconds, e.g. a
                // start of 1000 and a current time of 1250 give "250".
                values.put("cost", String.valueOf(System.currentTimeMillis() - writeOffTypeContext.getStartTime()));
                BizMetricsServiceHelper.record("mscommon", "mscommon_writeoff_match", "mpscmm_writeoff", new Date(), values, 1.0);

            } catch (Exception e) {
                // A metrics failure is only logged and not rethrown, so it cannot trigger the
                // transaction rollback in handleRecordSave.
                log.error("可观测性埋点报错：", e);
            }

        }

    }
}
