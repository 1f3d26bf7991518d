package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 核销的最终一致性调用：回写单据、最终一致性核销插件和自动生成单据，交由接收服务在调用方事务中执行。
 * 保存成功的单据记在 billSaveSuccess（实体 -> 主键），事务回滚时据此清理。
 */
public class KdtxWriteOffService {

    private static final Log logger = LogFactory.getLog(KdtxWriteOffService.class);

    /**
     * Copied into a list so that its first entry can serve as the business id.
     */
    private final List<String> businessInfos;

    private final WriteOffTypeConfig typeConfig;

    private final boolean isManualWriteOff;

    /**
     * Held by reference, not copied, so every pk added here is visible to whoever passed the map
     * in.
     */
    private final Map<String, List<Object>> billSaveSuccess;

    /**
     * Optional; when it is null, call failures are only logged.
     */
    private WriteOffNLogInfo writeOffLog;

    public KdtxWriteOffService(Set<String> businessInfos, WriteOffTypeConfig typeConfig, boolean isManualWriteOff,
            Map<String, List<Object>> billSaveSuccess, WriteOffExecuteContext executeContext) {
        this.businessInfos = new ArrayList<>(businessInfos);
        this.typeConfig = typeConfig;
        this.isManualWriteOff = isManualWriteOff;
        this.billSaveSuccess = billSaveSuccess;
    }

    public void setWriteOffLog(WriteOffNLogInfo writeOffLog) {
        this.writeOffLog = writeOffLog;
    }

    private String businessId() {
        // Returns the first business info, or null when the set was empty.
        return businessInfos.isEmpty() ? null : businessInfos.get(0);
    }

    /**
     * 核销记录已保存：登记为保存成功的单据。
     */
    public void kdtxWriteOffRecord(WriteOffTypeConfig typeConfig, List<DynamicObject> records) {
        // The log line names the type from the parameter, not from the field.
        addSaveSuccess(records);
        logger.info("核销类别【" + typeConfig.getName() + "】保存核销记录" + records.size() + "张，手工核销：" + isManualWriteOff);
    }

    private void addSaveSuccess(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            // Groups pks by entity name; for example, two records of one entity end up under one
            // key with two pks.
            MapUtils.mapGetListValue(billSaveSuccess, bill.getDataEntityType().getName()).add(bill.getPkValue());
        }
    }

    /**
     * 按库路由回写单据；回写服务执行回写sql、删除核销快照，并执行核销结束回写插件。
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> writeBackSQLs,
            Map<String, List<Long>> snapShootIdMap, Map<Long, List<DynamicObject>> writeoffRecordMap) {
        // Ids of every type are flattened into one list, and each route's call carries the full
        // list.
        List<Long> snapShootIds = new ArrayList<>(4);
        for (List<Long> ids : snapShootIdMap.values()) {
            snapShootIds.addAll(ids);
        }
        // Only this service's type is sent; if it has no records, setRecords leaves the record ids
        // null and WfBackWriteService skips its end-write-back plugin.
        List<DynamicObject> records = writeoffRecordMap.get(typeConfig.getId());
        for (Map.Entry<String, Map<String, List<Object[]>>> routeSqls : writeBackSQLs.entrySet()) {
            BackWfParam param = new BackWfParam();
            param.setDbRout(routeSqls.getKey());
            param.setParam(routeSqls.getValue());
            param.setTypeId(typeConfig.getId());
            setRecords(param, records);
            Map<String, Object> paramMap = new HashMap<>(4);
            paramMap.put("snapShootIds", snapShootIds);
            paramMap.put("wfExtParams", typeConfig.getWfExtParams());
            param.setParamMap(paramMap);
            // One call per db route, sent to that route.
            call("msmod_wf_writeback", routeSqls.getKey(), "WfBackWriteService", param);
        }
    }

    /**
     * 执行核销类别的最终一致性核销插件，每个插件一次调用。
     */
    public void kdtxWfPlugin(List<DynamicObject> writeoffRecords, List<Map<String, Object>> recordKdtxParams) {
        // No records means no plugin calls at all.
        if (writeoffRecords.isEmpty()) {
            return;
        }
        for (IKdtxWfPlugin plugin : WfPluginExtFactory.kdtxWfPlugins(typeConfig.getId())) {
            BackWfParam param = new BackWfParam();
            // WfPluginService recreates the plugin from this class name, so the class must be
            // instantiable by reflection.
            param.setValue(plugin.getClass().getName());
            param.setTypeId(typeConfig.getId());
            setRecords(param, writeoffRecords);
            Map<String, Object> paramMap = new HashMap<>(4);
            paramMap.put("recordParams", recordKdtxParams);
            param.setParamMap(paramMap);
            // Always routed to "scm", unlike the write-back calls, which use each SQL route.
            call("msmod_wf_plugin", "scm", "WfPluginService", param);
        }
    }

    /**
     * 保存插件自动生成的单据，登记为保存成功的单据。
     */
    public void autoGenerateBillService(Map<String, List<DynamicObject>> mergedAutoBill) {
        // A null map does nothing, and empty lists inside it are skipped.
        if (mergedAutoBill == null) {
            return;
        }
        for (List<DynamicObject> bills : mergedAutoBill.values()) {
            if (!bills.isEmpty()) {
                // Saved here instead of through call(), then registered so that the rollback
                // cleanup can delete them.
                SaveServiceHelper.save(bills.toArray(new DynamicObject[bills.size()]));
                addSaveSuccess(bills);
            }
        }
    }

    private static void setRecords(BackWfParam param, List<DynamicObject> records) {
        // Leaves the bill number and record ids unset; the receiving services read null ids as "no
        // records".
        if (records == null || records.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            ids.add(record.getPkValue());
        }
        // The entity name is taken from the first record, so all the records must belong to one
        // entity.
        param.setBillNumber(records.get(0).getDataEntityType().getName());
        param.setRecordIds(ids);
    }

    private void call(String serviceNumber, String dbRoute, String serviceName, BackWfParam param) {
        try {
            ECServiceHelper.execute("msmod_writeoff", serviceNumber, "mpscmm", "mscommon", dbRoute, serviceName,
                    businessInfos, param, businessId(), false);
        } catch (KDBizException e) {
            // A KDBizException is rethrown untouched, so its message reaches the caller without
            // the generic wrapper.
            throw e;
        } catch (Exception e) {
            logger.error("调用最终一致失败", e);
            if (writeOffLog != null) {
                writeOffLog.setErrorMessageStr(e.getMessage());
            }
            throw new KDBizException(EngineLang.kdtxCallFail(e));
        }
    }
}
