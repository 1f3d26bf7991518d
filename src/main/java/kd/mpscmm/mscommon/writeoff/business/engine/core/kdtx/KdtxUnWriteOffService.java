package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.AutoBilParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.GZipUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.UnWfPluginFactory;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBillConf;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class KdtxUnWriteOffService {

    private static final Log logger = LogFactory.getLog(KdtxUnWriteOffService.class);

    /**
     * Filled from the constructor's set so that element 0 can serve as the business id of every
     * task; an empty set makes any task registration throw at get(0).
     */
    private List<String> businessInfos;

    /**
     * Write-off type configurations keyed by type id; the constructor replaces this initial empty
     * map, and wfRecordDeal needs an entry for every type id it receives.
     */
    Map<Long, WriteOffTypeConfig> wfTypeMap = new HashMap<>(8);

    /**
     * When true, record tasks carry the charge-off flag and the caller's paramMap, and write-back
     * tasks carry the flag as well.
     */
    private boolean isChargeOff = false;
    /**
     * Forwarded to ECServiceHelper.execute by every submission except the end write-back one.
     */
    private boolean isAsync = false;
    private UnWriteOffLog unWriteOffLog;
    /**
     * Stays null until setWfRecordSeqLocks is called; wfRecordDeal attaches whatever it holds to
     * each record task.
     */
    private Set<String> wfRecordSeqLocks;

    /**
     * Field list sent with combined-mode write-back tasks and with end write-back tasks; null
     * unless setSelectFields was called.
     */
    private String selectFields;

    /**
     * 是否要拆分反写后置插件，后置插件单独提交事务
     */
    protected boolean isSplitEndWf = false;

    /**
     * The set is copied into a new list, so later changes to the caller's set do not alter
     * business ids; the map and the log are kept by reference.
     */
    public KdtxUnWriteOffService(UnWriteOffLog unWriteOffLog, Set<String> businessInfos, Map<Long, WriteOffTypeConfig> wfTypeMap, boolean isChargeOff, boolean isAsync) {
        this.businessInfos = new ArrayList<>(businessInfos);
        this.wfTypeMap = wfTypeMap;
        this.isChargeOff = isChargeOff;
        this.isAsync = isAsync;
        this.unWriteOffLog = unWriteOffLog;
    }

    /**
     *  删除的自动生成单据事务提交
     * @param autoBills 自动生成单据
     */
    public void deleteAutoGeneBillService(List<DeleteAutoBill> autoBills) {
        // Groups configurations by bill type so one task is submitted per type; for example confs
        // of types A, B, A give A with two params and B with one, hence two submissions.
        Map<String, List<AutoBilParam>> map = new HashMap<>(16);
        for (DeleteAutoBill autoBill : autoBills) {
            List<AutoBillConf> autoBillConfigs = autoBill.getAutoBillConfigs();
            for (AutoBillConf billConf : autoBillConfigs) {
                String billType = billConf.getBillType();
                AutoBilParam bilParam = new AutoBilParam(billType, billConf.getWfTypeId(), billConf.getId());
                List<AutoBilParam> params = map.get(billType);
                if (params == null) {
                    params = new ArrayList<>(16);
                }
                params.add(bilParam);
                // The put is needed when the list was just created; for an existing list it stores
                // the same list again.
                map.put(billType, params);
            }
        }
        // Submission order follows HashMap iteration, not input order; an empty input submits
        // nothing.
        for (Map.Entry<String, List<AutoBilParam>> autoBill : map.entrySet()) {
            String billKey = autoBill.getKey();
            List<AutoBilParam> value = autoBill.getValue();
            BackWfParam commonParam = new BackWfParam();
            commonParam.setBillNumber(billKey);
            commonParam.setAutoBilParams(value);
            String taskName = ResManager.loadKDString("核销模型自动生成单据反核销处理", "KdtxUnWriteOffService_0", "mpscmm-mscommon-writeoff", new Object[0]);
            String businessid = this.businessInfos.get(0);
            // The task entry is registered before submission so that its id can travel inside the
            // parameter.
            Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName, "msmod_backwf_autobill_delete", "AutoGenerateBillDeleteService", businessid, commonParam);
            commonParam.setTaskId(taskId);

            try {
                ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_autobill_delete", "mpscmm", "mscommon", "AutoGenerateBillDeleteService", businessInfos, businessid, commonParam, isAsync);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                // Throwing here leaves bill types not yet reached unsubmitted, while earlier ones
                // have already been handed over.
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }

    }

    /**
     *  删除的单据业务数据回写
     * @param map           回写的数据内容
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> map, Map<Long, List<DynamicObject>> recordMap) {
        // A null or empty map returns before any plugin lookup, so recordMap may be null in that
        // case.
        if (MapUtils.isEmpty(map)) {
            return;
        }
        // In split mode each route gets a write-back task without records, followed by a separate
        // end write-back task holding the serialized records.
        if (this.isSplitEndWf) {
            logger.info("处理反写，分割反写插件和反写后置插件");
            // 反写后置插件的数据序列化，发出的时候再压缩
            Map<String, List<String>> recordSerials = dealEndWriteBackRecords(recordMap);
            // The same recordSerials, covering all qualifying types, is compressed and sent after
            // every route's write-back, not a subset per route.
            for (Map.Entry<String, Map<String, List<Object[]>>> sqlBuilderEntry : map.entrySet()) {
                BackWfParam backWriteParam = new BackWfParam();
                String dbRout = sqlBuilderEntry.getKey();
                backWriteParam.setDbRout(dbRout);
                Map<String, List<Object[]>> value = sqlBuilderEntry.getValue();
                backWriteParam.setParam(value);
                backWriteParam.setChargeOff(this.isChargeOff);
                kdtxBackWriteBill(backWriteParam, dbRout);
                // 后置插件单独提交事务
                if (!recordSerials.isEmpty()) {
                    BackWfParam endBackWfParam = new BackWfParam();
                    // Marks recordMapStr as GZip-compressed JSON of the serialized record lists.
                    endBackWfParam.setParamMap(Collections.singletonMap("isCompress", true));
                    endBackWfParam.setDbRout(dbRout);
                    endBackWfParam.setSelectFields(this.selectFields);
                    endBackWfParam.setPluginMethodName("endWriteBack");
                    try {
                        endBackWfParam.setRecordMapStr(GZipUtils.compressStr(SerializationUtils.toJsonString(recordSerials)));
                    } catch (Exception e) {
                        logger.error("压缩参数失败：", e);
                        // A compression failure surfaces after this route's write-back task has
                        // already been submitted.
                        throw new KDBizException(e.getMessage());
                    }
                    endWriteBack(endBackWfParam, dbRout);
                }
            }
            return;
        }
        // Combined mode keeps only the types that some end write-back plugin declares and ships
        // them inside each route's write-back task.
        Map<Long, List<DynamicObject>> newRecordMap = dealRecordWithEndWriteBack(recordMap);
        // 序列化分录内容
        Map<String, String[]> recordSerMap = resolveRecordMap(newRecordMap);

        for (Map.Entry<String, Map<String, List<Object[]>>> sqlBuilderEntry : map.entrySet()) {
            BackWfParam commonParam = new BackWfParam();
            String dbRout = sqlBuilderEntry.getKey();
            commonParam.setDbRout(dbRout);
            Map<String, List<Object[]>> value = sqlBuilderEntry.getValue();
            commonParam.setParam(value);
            commonParam.setSelectFields(this.selectFields);
            // Every route receives the full serialized map, not only the records belonging to its
            // own route.
            commonParam.setRecordMap(recordSerMap);
            commonParam.setChargeOff(this.isChargeOff);
            kdtxBackWriteBill(commonParam, dbRout);
        }
    }

    /**
     * 反核销更新回写数据
     * @param commonParam   参数
     * @param dbRout        库
     */
    private void kdtxBackWriteBill(BackWfParam commonParam, String dbRout) {
        // The route appears in the task name and is passed to execute as its route argument.
        String taskName = ResManager.loadKDString("反核销反写原始单据：{0}", "KdtxUnWriteOffService_1", "mpscmm-mscommon-writeoff", new Object[]{dbRout});
        String businessid = this.businessInfos.get(0);
        Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName, "msmod_backwf_writeback", "ReWfBackWriteService", businessid, commonParam);
        commonParam.setTaskId(taskId);
        try {
            ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_writeback", "mpscmm", "mscommon", dbRout, "ReWfBackWriteService", businessInfos, commonParam, businessid, isAsync);
        } catch (Exception e) {
            logger.error("调用最终一致失败", e);
            throw new KDBizException(EngineLang.kdtxCallFail(e));
        }
    }

    /**
     * 反核销反写后置插件
     * @param backWfParam   参数
     * @param dbRout        库
     */
    private void endWriteBack(BackWfParam backWfParam, String dbRout) {
        String taskName = ResManager.loadKDString("反核销反写原始单据后置插件：{0}", "KdtxUnWriteOffService_10", "mpscmm-mscommon-writeoff", new Object[]{dbRout});
        String businessid = this.businessInfos.get(0);
        // Registered under the same entity and service names as the tasks from kdtxUnWfPlugin.
        Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName, "msmod_backwf_plugin", "BackWfPluginService", businessid, backWfParam);
        backWfParam.setTaskId(taskId);
        try {
            // Unlike the other calls, this passes no route, businessInfos or isAsync.
            ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_plugin", "mpscmm", "mscommon", "BackWfPluginService", backWfParam);
        } catch (Exception e) {
            logger.error("调用最终一致失败", e);
            throw new KDBizException(EngineLang.kdtxCallFail(e));
        }
    }

    /**
     * 处理后置插件的反写数据，变成可序列化的数据
     * @param recordMap 反写数据
     * @return 新数据
     */
    private Map<String, List<String>> dealEndWriteBackRecords(Map<Long, List<DynamicObject>> recordMap) {
        // Keeps an entry only if at least one end write-back plugin lists its type id; break stops
        // at the first match, so each entry is added once. A null recordMap throws here.
        Map<Long, List<DynamicObject>> newRecordMap = new HashMap<>(recordMap.size());
        List<IUnWfEndWriteBackPlugin> endWriteBackPluginList = UnWfPluginFactory.getAllEndWriteBackPlugins(null);
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            for (IUnWfEndWriteBackPlugin endWriteBackPlugin : endWriteBackPluginList) {
                if (endWriteBackPlugin.getWriteOffTypeIds().contains(wfTypeId)) {
                    newRecordMap.put(wfTypeId, entry.getValue());
                    break;
                }
            }
        }
        Map<String, List<String>> recordSerMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : newRecordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> recordList = entry.getValue();
            // Empty lists are skipped because records[0] supplies the entity name for the key.
            if (recordList.isEmpty()) {
                continue;
            }
            DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
            // Produces a List, whereas resolveRecordMap uses serializeTwo and produces an array.
            List<String> serializes = DynamicSerializeHelper.serializeList(records);
            // Key example: type 1001 with records of entity name E gives "1001#E"; the name comes
            // from the first record only, so each list is expected to hold one entity type.
            String key = wfTypeId + "#" + records[0].getDataEntityType().getName();
            recordSerMap.put(key, serializes);
        }
        return recordSerMap;
    }

    /**
     * 处理反写数据，判断是否需要根据后置插件来过滤数据
     * @param recordMap 反写数据
     * @return 新数据
     */
    private Map<Long, List<DynamicObject>> dealRecordWithEndWriteBack(Map<Long, List<DynamicObject>> recordMap){
        // Same filter as the first half of dealEndWriteBackRecords, but returns the records
        // unserialized so resolveRecordMap can process them.
        Map<Long, List<DynamicObject>> newRecordMap = new HashMap<>(recordMap.size());
        List<IUnWfEndWriteBackPlugin> endWriteBackPluginList = UnWfPluginFactory.getAllEndWriteBackPlugins(null);
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            for (IUnWfEndWriteBackPlugin endWriteBackPlugin : endWriteBackPluginList) {
                if (endWriteBackPlugin.getWriteOffTypeIds().contains(wfTypeId)) {
                    newRecordMap.put(entry.getKey(), entry.getValue());
                    break;
                }
            }
        }
        return newRecordMap;
    }

    /**
     * 解析分录数据
     * @param recordMap 需要反核销的数据
     * @return key: 核销类型id + "#" + 实体名，value：序列化的DynamicObject
     */
    private Map<String, String[]> resolveRecordMap(Map<Long, List<DynamicObject>> recordMap) {
        // Same key format as dealEndWriteBackRecords, e.g. "1001#E", but each value is the
        // String[] returned by serializeTwo.
        Map<String, String[]> recordSerMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> recordList = entry.getValue();
            if (recordList.isEmpty()) {
                continue;
            }
            DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
            String[] serializes = DynamicSerializeHelper.serializeTwo(records);
            String key = wfTypeId + "#" + records[0].getDataEntityType().getName();
            recordSerMap.put(key, serializes);
        }
        return recordSerMap;
    }

    /**
     * 处理反核销最终一致性插件
     * @param recordMap 需要反核销的数据 key 为反核销分录的类型id
     */
    public void kdtxUnWfPlugin(Map<Long, List<DynamicObject>> recordMap) {
        // For each type id, one task is submitted per plugin returned by kdtxBackWfPlugin; a type
        // with two plugins and three records yields two tasks, each carrying the same three
        // primary keys.
        UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            Long wfTypeId = record.getKey();
            List<DynamicObject> recordList = record.getValue();
            // A type with no plugins is skipped even if its list is empty; a type with plugins and
            // an empty list fails at get(0).
            List<IKdtxUnWfPlugin> kdtxUnWfPlugins = unWfPluginExtFactory.kdtxBackWfPlugin(wfTypeId);
            for (IKdtxUnWfPlugin kdtxUnWfPlugin : kdtxUnWfPlugins) {
                BackWfParam commonParam = new BackWfParam();
                List<Object> ids = recordList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                commonParam.setBillNumber(recordList.get(0).getDataEntityType().getName());
                // The plugin is identified to the receiving service only by its class name.
                commonParam.setValue(kdtxUnWfPlugin.getClass().getName());
                commonParam.setTypeId(wfTypeId);
                commonParam.setRecordIds(ids);
                String taskName = ResManager.loadKDString("反核销最终一致性插件：{0}", "KdtxUnWriteOffService_2", "mpscmm-mscommon-writeoff", new Object[]{kdtxUnWfPlugin.getClass().getSimpleName()});
                String bizId = businessInfos.get(0);
                Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName, "msmod_backwf_plugin", "BackWfPluginService", bizId, commonParam);
                commonParam.setTaskId(taskId);
                try {
                    // Unlike the write-back and record calls, the route argument here is the fixed
                    // string "scm".
                    ECServiceHelper.execute("msmod_backwriteoff","msmod_backwf_plugin","mpscmm","mscommon","scm","BackWfPluginService", businessInfos, commonParam,bizId, isAsync);
                } catch (Exception e) {
                    logger.error("调用最终一致性失败。", e);
                    throw new KDBizException(EngineLang.kdtxCallFail(e));
                }
            }
        }
    }

    /**
     * 反核销删除核销分录记录
     * @param recordMap 反核销删除记录
     */
    public void kdtxDeleteWriteOffRecord(Map<Long, List<DynamicObject>> recordMap) {
        // Passes no paramMap, so even in charge-off mode the record tasks carry a null paramMap.
        wfRecordDeal(recordMap, null);
    }

    /**
     * 反核销后核销生效
     * @param recordMap     反核销删除记录
     * @param paramMap      反核销过程的反写数据
     */
    public void kdtxCaWriteOffRecord(Map<Long, List<DynamicObject>> recordMap, Map<String,Object> paramMap) {
        // paramMap reaches the tasks only when the service was built with isChargeOff true.
        wfRecordDeal(recordMap, paramMap);
    }

    /**
     * 反核销删除核销分录记录
     * @param recordMap 反核销删除记录
     * @param paramMap  反写的记录
     */
    private void wfRecordDeal(Map<Long, List<DynamicObject>> recordMap, Map<String,Object> paramMap) {
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            Long wfTypeId = record.getKey();
            BackWfParam commonParam = new BackWfParam();
            // The config is looked up before the empty-list check, so a type id missing from
            // wfTypeMap throws NullPointerException even when its list is empty.
            WriteOffTypeConfig writeOffTypeConfig = this.wfTypeMap.get(wfTypeId);
            String wfRecordNum = writeOffTypeConfig.getRecordNum();
            commonParam.setBillNumber(wfRecordNum);
            List<DynamicObject> recordList = record.getValue();
            if (CollectionUtils.isEmpty(recordList)) {
                continue;
            }
            List<Object> ids = recordList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // The route comes from the first record's entity type; all records of one type go into
            // a single task on that route.
            String dbRouteKey = recordList.get(0).getDataEntityType().getDBRouteKey();
            commonParam.setTypeId(wfTypeId);
            commonParam.setRecordIds(ids);
            // The current lock set is attached to every task; it is null if setWfRecordSeqLocks
            // was never called.
            commonParam.setWfRecordSeqLocks(getWfRecordSeqLocks());
            // 反核销后重新核销
            if (isChargeOff) {
                commonParam.setChargeOff(true);
                commonParam.setParamMap(paramMap);
            }
            String taskName = ResManager.loadKDString("反核销删除核销记录：{0}", "KdtxUnWriteOffService_3", "mpscmm-mscommon-writeoff", new Object[]{writeOffTypeConfig.getName()});
            String businessid = businessInfos.get(0);
            Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog,taskName, "msmod_backwf_record_delete", "WriteOffRecordDeleteService", businessid, commonParam);
            commonParam.setTaskId(taskId);
            try {
                ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_record_delete", "mpscmm", "mscommon", dbRouteKey, "WriteOffRecordDeleteService", businessInfos, commonParam, businessid, isAsync);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    /**
     * Call before kdtxDeleteWriteOffRecord or kdtxCaWriteOffRecord, which read the set when
     * building each task.
     */
    public void setWfRecordSeqLocks(Set<String> wfRecordSeqLocks) {
        this.wfRecordSeqLocks = wfRecordSeqLocks;
    }

    public Set<String> getWfRecordSeqLocks() {
        return wfRecordSeqLocks;
    }

    /**
     * Read when kdtxBackWriteBill builds its parameters, so set it before that call.
     */
    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    /**
     * Must be set before kdtxBackWriteBill, which reads it to choose between the split and
     * combined paths.
     */
    public void setSplitEndWf(boolean splitEndWf) {
        isSplitEndWf = splitEndWf;
    }
}
