/*
 * Collects write-off record mappers for one run and derives batch views from them: merged
 * write-back SQL, per-record transaction parameters and the list of record bills.
 * updateRecordsRelation sets the verifyseq field on main-assist template records. It reuses a
 * sequence from seqMap when the record's relation key is already known and otherwise generates new
 * sequences per organisation. Records must be added with addRecord before any getter or
 * updateRecordsRelation is called, since every method iterates the same list. seqMap is changed in
 * place, so later calls see the keys assigned here.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

/**
 * 核销记录单整体操作
 *
 */
public class WFRecordManager {

    public static final Log log = LogFactory.getLog(AbstractWriteOffStepAction.class);
    /**
     * Insertion order is kept, so each getter returns results in the order addRecord was called.
     */
    private List<WriteOffRecordMapper> writeoffRecordMappers = new ArrayList<>(16);

    public void addRecord(WriteOffRecordMapper writeOffRecordMapper) {
        this.writeoffRecordMappers.add(writeOffRecordMapper);
    }

    /**
     * Folds each mapper's write-back SQL map into one result through MapUtils.add; with no mappers
     * the result is an empty map.
     */
    public Map<String, Map<String, List<Object[]>>> getGenerateWriteBackSql() {
        Map<String, Map<String, List<Object[]>>> sqlListMap = new HashMap<>(8);
        for (WriteOffRecordMapper recordMapper : writeoffRecordMappers) {
            Map<String, Map<String, List<Object[]>>> wfWriteBackSql = recordMapper.getWfWriteBackSql();
            MapUtils.add(sqlListMap, wfWriteBackSql);
        }
        return sqlListMap;
    }


    /**
     * Builds one parameter map per mapper, in list order, holding the record bill under "record",
     * its write-off objects keyed by primary key under "writeoffObjects" and the manual flag under
     * "ismanual".
     */
    public List<Map<String, Object>> getRecordKdtxParams(boolean isManualWriteOff) {
        List<Map<String, Object>> recordKdtxParams = new ArrayList<>(16);

        for (WriteOffRecordMapper recordMapper : writeoffRecordMappers) {
            Map<String, Object> param = new HashMap<>(16);
            final DynamicObject recordBill = recordMapper.getRecordBill();
            param.put("record", recordBill);
            final Map<Long, WriteOffObjectBase> objectMap = new HashMap<>(16);
            final List<RecordMapping> recordMappings = recordMapper.getRecordMappings();
            for (RecordMapping recordMapping : recordMappings) {
                final WriteOffObjectBase writeOffObject = recordMapping.getWriteOffObject();
                // The primary key is cast to Long, so a key of another type fails here; two
                // mappings sharing one key leave only the later object in the map.
                objectMap.put((Long) writeOffObject.getPkValue(), writeOffObject);
            }
            param.put("writeoffObjects", objectMap);
            param.put("ismanual", isManualWriteOff);
            recordKdtxParams.add(param);
        }

        return recordKdtxParams;
    }

    public List<DynamicObject> getRecordObjs() {
        List<DynamicObject> objs = new ArrayList<>(16);
        for (WriteOffRecordMapper recordMapper : writeoffRecordMappers) {
            objs.add(recordMapper.getRecordBill());
        }
        return objs;
    }

    /**
     * 更新核销记录单核销序号
     *
     * @param typeConfig 核销类别
     * @param seqMap     核销序号
     */
    public void updateRecordsRelation(WriteOffTypeConfig typeConfig, Map<String, Integer> seqMap) {
        // Defaults to sequences that are not based on coding rules.
        this.updateRecordsRelation(typeConfig, seqMap, false);
    }

    /**
     * 更新核销记录单核销序号
     *
     * @param typeConfig 核销类别
     * @param seqMap     核销序号
     * @param isCodeRuleGen  是否基于编码规则生成核销序号
     */
    public void updateRecordsRelation(WriteOffTypeConfig typeConfig, Map<String, Integer> seqMap, boolean isCodeRuleGen) {
        // Only main-assist templates get sequences; any other template, or an empty record list,
        // leaves verifyseq untouched.
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST != typeConfig.getWfRecordTemplateEnum() ||
                CollectionUtils.isEmpty(this.writeoffRecordMappers)) {
            return;
        }
        String recordBillType = typeConfig.getRecordNum();
        final Map<String, Map<String, List<DynamicObject>>> orgToKeyToRecords = new HashMap<>(16);
        // Counts kit-parent records across the whole loop so each one gets a distinct key suffix.
        int kitParentCount = 0;
        // 首先根据关联关系更新各个核销记录单的核销序号
        for (WriteOffRecordMapper recordMapper : this.writeoffRecordMappers) {
            final DynamicObject record = recordMapper.getRecordBill();
            StringBuilder builder = new StringBuilder();
            final DynamicObject org = record.getDynamicObject("org");
            // A missing org gives a null id, which StringBuilder appends as the text "null" and
            // which also becomes the org grouping key below.
            final String orgIdStr = org == null ? null : String.valueOf(org.getPkValue());
            builder.append(recordBillType).append(orgIdStr);
            final DynamicObject billType = record.getDynamicObject("billtype");
            final Long billId = record.getLong("billid");
            final String number = billType == null ? "" : billType.getString("number");
            builder.append(number).append(billId);
            final DynamicObjectCollection entryList = record.getDynamicObjectCollection("entry");
            // The key is record type number, org id, bill type number and bill id, then the first
            // entry's bill type number and bill id when entries exist; for example "R", org 100,
            // "SO", 5 and entry "AR", 7 give "R100SO5AR7".
            if (CollectionUtils.isNotEmpty(entryList)) {
                final DynamicObject billTypeEntry = entryList.get(0).getDynamicObject("e_billtype");
                final Long billIdEntry = entryList.get(0).getLong("e_billid");
                builder.append(billTypeEntry.getString("number")).append(billIdEntry);
            }
            final IDataEntityProperty producttype =
                    ((MainEntityType) record.getDataEntityType()).findProperty("producttype");
            if (producttype != null && "kitparent".equals(producttype.getValueFast(record))) {
                // 来源配套件主件，需要额外处理
                builder.append("_kit_");
                // The first kit parent gets "_kit_0" and the next "_kit_1", so kit parents with
                // the same bill relation never share a key.
                builder.append(kitParentCount);
                kitParentCount++;
            }
            final String key = builder.toString();
            final Integer seq = seqMap.get(key);
            // Unknown keys are collected per org and then per key, so records with the same
            // relation end up in one list and share one new sequence.
            if (seq == null) {
                final Map<String, List<DynamicObject>> keyToRecords =
                        MapUtils.mapGetMapValue(orgToKeyToRecords, orgIdStr);
                MapUtils.mapGetListValue(keyToRecords, key).add(record);
            } else {
                record.set("verifyseq", seq);
            }
        }
        // 如果存在当前还没有核销序号的内容，去获取单据序号
        if (!orgToKeyToRecords.isEmpty()) {
            // 按组织分组，相同关联关系的核销记录单使用同一个序号
            for (Map.Entry<String, Map<String, List<DynamicObject>>> recordEntry : orgToKeyToRecords.entrySet()) {
                final Map<String, List<DynamicObject>> keyToRecords = recordEntry.getValue();
                List<Integer> arApSeqs;
                final String orgIdStr = recordEntry.getKey();
                //核销序号基于编码规则生成
                if(isCodeRuleGen){
                    log.info("核销序号基于编码规则生成。");
                    // Requests one sequence per distinct key in this org, based on the record
                    // type's coding rule.
                    arApSeqs = WriteSeqHelper.batchGetArApSeq(recordBillType, orgIdStr, keyToRecords.size());
                }else{
                    // seqMap.size() is read on each org pass, after earlier orgs have added their
                    // keys, so the value passed grows from one org to the next.
                    arApSeqs = WriteSeqHelper.batchGenSeqs(seqMap.size(), keyToRecords.size());
                }
                final Iterator<Integer> seqIterator = arApSeqs.iterator();
                for (Map.Entry<String, List<DynamicObject>> keyToRecordEntry : keyToRecords.entrySet()) {
                    final String key = keyToRecordEntry.getKey();
                    // Sequences are handed out in the map's iteration order, one per key, and the
                    // same value is then written to every record in that key's list.
                    final Integer arApSeq = seqIterator.next();
                    // Stored back so later calls with this seqMap reuse the sequence for the same
                    // relation instead of generating a new one.
                    seqMap.put(key, arApSeq);
                    for (DynamicObject record : keyToRecordEntry.getValue()) {
                        record.set("verifyseq", arApSeq);
                    }
                }
            }
        }
    }

    /**
     * Returns the field itself, so changes made by callers affect this manager.
     */
    public List<WriteOffRecordMapper> getWriteoffRecordMappers() {
        return writeoffRecordMappers;
    }

    public boolean isEmpty() {
        return writeoffRecordMappers.isEmpty();
    }
}
