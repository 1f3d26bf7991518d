/*
 * Batched variant of the reverse write-off holder that runs bill write-back in chunks instead of
 * one call. addSql files each statement under the id of the record most recently given to
 * addWfRecord, so callers must add a record before its SQL. The overridden exectKdtx deletes
 * bills, runs plugins and deletes records over all records at once. It then calls
 * kdtxBackWriteBill per type for each chunk of batchSize records, rebuilding each chunk's SQL from
 * the per-record entries plus plugin SQL. doCaKdtx is inherited unchanged.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxUnWriteOffService;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

public class BatchBackWfKdtxParamHolder extends BackWfKdtxParamHolder{

    /**
     * A value of 0 makes every record its own batch, since size 1 >= 0 after the first add; a
     * negative value makes new ArrayList throw IllegalArgumentException.
     */
    private int batchSize = 1000;
    /**
     * Starts at 0, so SQL added before any record is filed under id 0 and is picked up only if a
     * record with id 0 exists.
     */
    private Long curRecordId = 0L;
    private Map<Long ,List<Object[]>> sqlSplitMap = new HashMap<>();

    public BatchBackWfKdtxParamHolder(WriteoffTemplateTypeEnum wfRecordTemplateEnum) {
        super(wfRecordTemplateEnum);
    }

    @Override
    public void addWfRecord(DynamicObject record, WriteOffTypeConfig config) {
        super.addWfRecord(record, config);
        this.curRecordId = record.getLong("id");
    }

    @Override
    public void addSql(String dbRouteKey, String sql, Object[] param) {
        super.addSql(dbRouteKey, sql, param);
        // The parent's sqlListMap still receives the statement, and that is what the inherited
        // doCaKdtx writes back; the batched exectKdtx reads only sqlSplitMap.
        MapUtils.mapGetListValue(sqlSplitMap, curRecordId).add(new Object[]{dbRouteKey, sql, param});
    }

    @Override
    protected void exectKdtx() {
        long start = System.currentTimeMillis();
        //执行
        KdtxUnWriteOffService service = new KdtxUnWriteOffService(unWriteOffLog, Collections.singleton(DB.genStringId("unwf")), wfTypeMap, false, false);
        service.setSplitEndWf(isSplitEndWf());
        Set<String> wfSeqLockSet = doWfSeqLock();
        service.setWfRecordSeqLocks(wfSeqLockSet);
        service.setSelectFields(getSelectFields());

        //处理删除关联业务单据服务
        service.deleteAutoGeneBillService(deleteAutoBills);
        //处理冲销插件
        service.kdtxUnWfPlugin(recordMap);
        //删除冲销记录
        service.kdtxDeleteWriteOffRecord(recordMap);

        // With 2500 records of one type and batchSize 1000, write-back runs three times, with
        // 1000, 1000 and 500 records.
        recordMap.forEach((wfTypeId, records)->{
            List<DynamicObject> batchRecords = new ArrayList<>(this.batchSize);
            for (DynamicObject record : records) {
                batchRecords.add(record);
                if(batchRecords.size()>=this.batchSize){
                    //回写执行sql列表
                    Map<String, Map<String, List<Object[]>>> sqlMap = parseSqlMap(wfTypeId, batchRecords);
                    service.kdtxBackWriteBill(sqlMap, Collections.singletonMap(wfTypeId, batchRecords));
                    //重置记录
                    batchRecords.clear();
                }
            }
            if (batchRecords.size()>0){
                //回写执行sql列表
                Map<String, Map<String, List<Object[]>>> sqlMap = parseSqlMap(wfTypeId, batchRecords);
                service.kdtxBackWriteBill(sqlMap, Collections.singletonMap(wfTypeId, batchRecords));
                //重置记录
                batchRecords.clear();
            }
        });
        buildBusinessKeys();
        ECServiceHelper.setBusinessInfo(new ArrayList<>(businessInfos));
        long end = System.currentTimeMillis();
        logger.info("执行最终一致性接口时间exectKdtx:" + (end - start) + "ms");
    }

    /**
     * Collects the registered SQL of just this batch's records by route and SQL text, then merges
     * plugin SQL built from the batch. Unlike the parent's backPluginSql, the records' tag fields
     * are not cleared here.
     */
    private  Map<String, Map<String, List<Object[]>>> parseSqlMap(Long wfTypeId, List<DynamicObject> batchRecords) {
        Map<String, Map<String, List<Object[]>>> sqlListMap = new HashMap<>();
        for (DynamicObject record : batchRecords) {
            long recordId = record.getLong("id");
            List<Object[]> recordSqls = sqlSplitMap.get(recordId);
            //记录可能没有登记回写sql
            if (recordSqls == null) {
                continue;
            }
            recordSqls.forEach(arr->{
                String dbRouteKey = (String)arr[0];
                String sql = (String)arr[1];
                Object[] param = (Object[])arr[2];
                Map<String, List<Object[]>> routeSqlMap = MapUtils.mapGetMapValue(sqlListMap, dbRouteKey);
                List<Object[]> list = MapUtils.mapGetListValue(routeSqlMap, sql);
                list.add(param);
            });
        }
        Map<String, Map<String, List<Object[]>>> pluginSqlMap = getUnWfPluginExtFactory().buildBackSql(batchRecords, getWfType(wfTypeId));
        CommonUtils.buildSqlMap(sqlListMap, pluginSqlMap);
        return  sqlListMap;
    }

    /**
     * Takes effect on the next exectKdtx; see the field for the effect of zero or negative values.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
