package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxUnWriteOffService;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 反冲销核销分布式事务参数Holder
 */
public class BackWfKdtxParamHolder {

    protected static final Log logger = LogFactory.getLog(BackWfKdtxParamHolder.class);
    /**
     * 单据冲销记录类型
     */
    protected WriteoffTemplateTypeEnum wfRecordTemplateEnum;

    /**
     * sql列表，键为dbroute，值为sql及其参数列表
     */
    private Map<String, Map<String, List<Object[]>>> sqlListMap = new HashMap<>(16);

    /**
     * 冲销记录
     */
    protected Map<Long, List<DynamicObject>> recordMap = new HashMap<>(16);

    /**
     * 删除关联业务单据
     */
    protected List<DeleteAutoBill> deleteAutoBills = new ArrayList<>(16);

    /**
     * 业务单据信息
     */
    protected Set<String> businessInfos = new HashSet<>(16);

    /**
     * 冲销类型
     */
    protected Map<Long, WriteOffTypeConfig> wfTypeMap = new HashMap<>(8);

    /**
     * 日志收集器
     */
    protected UnWriteOffLog unWriteOffLog = null;

    /**
     * 插件扫描器
     */
    private UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
    private WriteOffParamManager writeOffParamManager;
    /**
     * Handed to the service only on the doKdtx path; exectCaKdtx never passes it.
     */
    private String selectFields;
    /**
     * Set only by setWriteOffParamManager, so it stays false unless a manager is supplied.
     */
    private boolean isSplitEndWf = false;

    public BackWfKdtxParamHolder(WriteoffTemplateTypeEnum wfRecordTemplateEnum) {
        this.wfRecordTemplateEnum = wfRecordTemplateEnum;
    }

    /**
     * If a transaction is already open, the work joins it and rollback is left to the caller.
     * Otherwise a new one is opened, marked for rollback on any exception that is then rethrown,
     * and closed by try-with-resources.
     */
    public void doKdtx() {
        if (TX.inTX()) {
            //调用已经在事务中，直接执行
            exectKdtx();
        } else {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    exectKdtx();
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Keys are built before the service is constructed so the businessInfos set already holds them
     * when handed over; plugin SQL is merged before any service call so the final write-back sees
     * it.
     */
    protected void exectKdtx() {
        long start = System.currentTimeMillis();

        //构造业务信息
        buildBusinessKeys();

        //执行
        KdtxUnWriteOffService service = new KdtxUnWriteOffService(unWriteOffLog, businessInfos, wfTypeMap, false, false);
        service.setSplitEndWf(isSplitEndWf);
        // Sequence locks are taken over every record of every type before any bill deletion,
        // plugin call or record deletion.
        Set<String> wfSeqLockSet = doWfSeqLock();
        service.setWfRecordSeqLocks(wfSeqLockSet);
        service.setSelectFields(getSelectFields());

        //组装插件改sql
        backPluginSql();

        //处理删除关联业务单据服务
        service.deleteAutoGeneBillService(deleteAutoBills);
        //处理冲销插件
        service.kdtxUnWfPlugin(recordMap);
        //删除冲销记录
        service.kdtxDeleteWriteOffRecord(recordMap);
        // Write-back comes last and uses sqlListMap, which by now holds both SQL from addSql and
        // plugin SQL merged by backPluginSql.
        service.kdtxBackWriteBill(sqlListMap, recordMap);

        long end = System.currentTimeMillis();
        logger.info("执行最终一致性接口时间exectKdtx:" + (end - start) + "ms");
    }

    /**
     * Flattens the record lists of all types into one set and lets KDTXHelper take the locks,
     * returning the lock keys it reports.
     */
    protected Set<String> doWfSeqLock(){
        Set<DynamicObject> wfSeqLockSet = new HashSet<>(16);
        for (Map.Entry<Long, List<DynamicObject>> recordEntities : recordMap.entrySet()) {
            wfSeqLockSet.addAll(recordEntities.getValue());
        }
        return KDTXHelper.doWfSeqLock(wfSeqLockSet);
    }

    /**
     * Same transaction handling as doKdtx; the parameter map is only forwarded to
     * kdtxCaWriteOffRecord.
     */
    public void doCaKdtx(Map<String, Object> paramMap) {
        logger.info("执行BackWfKdtxParamHolder.doCaKdtx");
        if (TX.inTX()) {
            logger.info("执行BackWfKdtxParamHolder.doCaKdtx.inTx");
            //调用已经在事务中，直接执行
            exectCaKdtx(paramMap);
        } else {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    exectCaKdtx(paramMap);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
        logger.info("执行doCaKdtx完成");
    }

    /**
     * Unlike exectKdtx, no sequence locks or select fields are given to the service, and the third
     * constructor flag is true.
     */
    private void exectCaKdtx(Map<String, Object> paramMap) {
        long start = System.currentTimeMillis();

        //构造业务信息
        buildBusinessKeys();

        //执行
        KdtxUnWriteOffService service = new KdtxUnWriteOffService(unWriteOffLog, businessInfos, wfTypeMap, true, false);
        service.setSplitEndWf(isSplitEndWf);
        //组装插件改sql
        backPluginSql();

        //处理删除关联业务单据服务
        service.deleteAutoGeneBillService(deleteAutoBills);
        // Here write-back runs before the records are processed with paramMap, the reverse of
        // exectKdtx, where records are deleted before write-back.
        service.kdtxBackWriteBill(sqlListMap, recordMap);
        service.kdtxCaWriteOffRecord(recordMap, paramMap);
        //处理冲销插件
        service.kdtxUnWfPlugin(recordMap);



        long end = System.currentTimeMillis();
        logger.info("执行最终一致性接口时间exectCaKdtx:" + (end - start) + "ms");
    }

    /**
     * Adds one key per record, for example entity "rec" with pk 1001 gives "rec#1001"; the set
     * absorbs repeats, so calling this twice adds nothing new.
     */
    protected void buildBusinessKeys() {
        for (Map.Entry< Long, List<DynamicObject>> record : recordMap.entrySet()) {
            List<DynamicObject> recordList = record.getValue();
            for (DynamicObject recordBill : recordList) {
                String recordType = recordBill.getDataEntityType().getName();
                businessInfos.add(recordType + "#" + recordBill.getPkValue());
            }
        }
    }

    /**
     * For each type the plugin factory builds SQL from that type's records and config, which is
     * merged into sqlListMap; tags are blanked only afterwards so the factory still sees the
     * records unchanged.
     */
    private void backPluginSql() {
        for (Map.Entry< Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> records = entry.getValue();
            //反冲销多插件执行sql，存入sqllist中
            Map<String, Map<String, List<Object[]>>> pluginSqlMap = getUnWfPluginExtFactory().buildBackSql(records, getWfType(wfTypeId));
            CommonUtils.buildSqlMap(this.sqlListMap, pluginSqlMap);
            //清空记录中的数据
            clearRecordTagContent(records);
        }
    }

    /**
     * 清除记录中多插件tag字段中内容
     */
    protected void clearRecordTagContent(List<DynamicObject> records) {
        // A null or empty list is a no-op.
        if (ObjectUtils.isEmpty(records)) {
            return;
        }
        for (DynamicObject record : records) {
            record.set("headwfinfo_tag", "");
            DynamicObjectCollection recordEntries = record.getDynamicObjectCollection("entry");
            for (DynamicObject recordEntry : recordEntries) {
                // Which entry tags are blanked depends on the template: left-right clears two,
                // up-down and main-assist clear one, and any other template clears only the header
                // tag.
                if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == this.wfRecordTemplateEnum) {
                    recordEntry.set("mainwfinfo_tag", "");
                    recordEntry.set("asswfinfo_tag", "");
                } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == this.wfRecordTemplateEnum || WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == this.wfRecordTemplateEnum) {
                    recordEntry.set("wfinfo_tag", "");
                }
            }
        }
    }

    /**
     * Creates the route map and the SQL's parameter list on first use and appends otherwise. For
     * example, two calls with route "r1", the same SQL and params p1 and p2 give {"r1": {sql: [p1,
     * p2]}}; repeated params are kept twice.
     */
    public void addSql(String dbRouteKey, String sql, Object[] param) {
        Map<String, List<Object[]>> routeSqlMap = sqlListMap.get(dbRouteKey);
        if(routeSqlMap == null){
            routeSqlMap = new HashMap<>(16);
        }
        List<Object[]> params = routeSqlMap.get(sql);
        if (params == null) {
            params = new ArrayList<>(16);
        }
        params.add(param);
        routeSqlMap.put(sql, params);
        sqlListMap.put(dbRouteKey, routeSqlMap);
    }

    /**
     * A config with an id already present replaces the earlier one.
     */
    public void addWfType(WriteOffTypeConfig typeConfig) {
        wfTypeMap.put(typeConfig.getId(), typeConfig);
    }

    public void addAutoBill(DeleteAutoBill autoBill) {
        deleteAutoBills.add(autoBill);
    }

    /**
     * Records are grouped by config id; adding the same record twice lists it twice.
     */
    public void addWfRecord(DynamicObject record, WriteOffTypeConfig config) {
        List<DynamicObject> typeRecords = recordMap.get(config.getId());
        if (typeRecords == null) {
            typeRecords = new ArrayList<>(16);
        }
        typeRecords.add(record);
        recordMap.put(config.getId(), typeRecords);
    }

    protected WriteOffTypeConfig getWfType(Long typeId) {
        return wfTypeMap.get(typeId);
    }

    /**
     * Returns the live map, so outside changes affect a later doKdtx or doCaKdtx.
     */
    public Map<String, Map<String, List<Object[]>>> getSqlListMap() {
        return sqlListMap;
    }

    public List<DeleteAutoBill> getDeleteAutoBills() {
        return deleteAutoBills;
    }

    public Map<Long, List<DynamicObject>> getRecordMap() {
        return recordMap;
    }

    public UnWfPluginExtFactory getUnWfPluginExtFactory() {
        return unWfPluginExtFactory;
    }

    public BackWfKdtxParamHolder setUnWfPluginExtFactory(UnWfPluginExtFactory unWfPluginExtFactory) {
        this.unWfPluginExtFactory = unWfPluginExtFactory;
        return this;
    }

    public WriteOffParamManager getWriteOffParamManager() {
        return writeOffParamManager;
    }

    public BackWfKdtxParamHolder setWriteOffParamManager(WriteOffParamManager writeOffParamManager) {
        this.writeOffParamManager = writeOffParamManager;
        // The split flag is read once here, so later changes in the manager are not seen; a null
        // manager throws NullPointerException.
        this.isSplitEndWf = writeOffParamManager.isUnWfSplitEnd();
        return this;
    }

    /**
     * Replaces the whole map, dropping types added earlier through addWfType, and keeps the
     * caller's map rather than a copy.
     */
    public void setWfTypeMap(Map<Long, WriteOffTypeConfig> wfTypeMap) {
        this.wfTypeMap = wfTypeMap;
    }

    public void setUnWriteOffLog(UnWriteOffLog unWriteOffLog) {
        this.unWriteOffLog = unWriteOffLog;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public boolean isSplitEndWf() {
        return isSplitEndWf;
    }
}
