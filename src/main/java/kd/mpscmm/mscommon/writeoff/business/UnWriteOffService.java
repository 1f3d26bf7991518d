package kd.mpscmm.mscommon.writeoff.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeBase;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BatchBackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBillConf;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

/**
 * 反核销服务入口：用户选择核销记录反核销（或冲销）
 */
public class UnWriteOffService {

    /**
     * 反核销：校验通过后删除核销记录、冲回单据的已核销数量、执行反核销插件，并记录反核销日志
     *
     * @param recordEntity 核销记录实体
     * @param recordIds    核销记录id
     * @param isChargeOff  是否冲销（记录保留，生成红字记录）
     * @param caReason     冲销原因
     */
    public static void unWriteOff(String recordEntity, Collection<Long> recordIds, boolean isChargeOff, String caReason) {
        // One manager feeds both the log, through isLogKdtxParam, and the holder, so both see the
        // same settings.
        WriteOffParamManager paramManager = WriteOffParamManager.create();
        // Built before the try so that the finally block can always save it. The ids are kept in
        // their string form, such as [9001, 9002].
        UnWriteOffLog unWriteOffLog = new UnWriteOffLog(String.valueOf(recordIds), isChargeOff, caReason, paramManager.isLogKdtxParam());
        try {
            List<DynamicObject> records = KDTXHelper.loadRecords(recordEntity, recordIds);
            // When no record loads, the call ends without error, and the finally block still saves
            // the log.
            if (records.isEmpty()) {
                return;
            }
            // 已冲销的记录及冲销生成的红字记录不能再冲销或反核销
            if (records.get(0).getDataEntityType().getFields().containsKey("srcrecordid")) {
                for (DynamicObject record : records) {
                    if (record.getLong("srcrecordid") != 0) {
                        throw new KDBizException(EngineLang.unWriteOffFail());
                    }
                }
                if (QueryServiceHelper.queryOne(recordEntity, "id", new QFilter("srcrecordid", "in", recordIds).toArray()) != null) {
                    throw new KDBizException(EngineLang.unWriteOffFail());
                }
            }
            // Insertion order keeps the types in the order their first record was loaded, and the
            // checks and holder registrations follow that order.
            Map<Long, List<DynamicObject>> typeRecords = new LinkedHashMap<>(4);
            for (DynamicObject record : records) {
                typeRecords.computeIfAbsent(record.getLong("writeofftypeid"), k -> new ArrayList<>(16)).add(record);
            }
            Map<Long, WriteOffTypeConfig> typeConfigs = loadTypes(typeRecords.keySet());
            // 反核销校验：默认插件及核销类别的校验插件
            for (Map.Entry<Long, List<DynamicObject>> entry : typeRecords.entrySet()) {
                // Each type gets its own default plug-in. It is called once per record, then with
                // the type's whole list, then per record again through beforeBackWriteOff. Every
                // type goes through these calls before any holder is built.
                DefaultUnWfPlugin unWfPlugin = new DefaultUnWfPlugin(entry.getKey(), isChargeOff);
                for (DynamicObject record : entry.getValue()) {
                    unWfPlugin.check(record);
                }
                unWfPlugin.check(entry.getValue());
                for (DynamicObject record : entry.getValue()) {
                    unWfPlugin.beforeBackWriteOff(record);
                }
            }
            // The holder takes the template of the first loaded type only, while addBackSql still
            // picks its form per type. If no type loads, next throws NoSuchElementException, which
            // the catch below records as a failure.
            WriteoffTemplateTypeEnum templateType = typeConfigs.values().iterator().next().getWfRecordTemplateEnum();
            // A batch size of zero or more selects the batching holder with that size. Only a
            // negative value selects the plain holder.
            int batchSize = paramManager.getUnWfSplitBatchSize();
            BackWfKdtxParamHolder holder;
            if (batchSize >= 0) {
                BatchBackWfKdtxParamHolder batchHolder = new BatchBackWfKdtxParamHolder(templateType);
                batchHolder.setBatchSize(batchSize);
                holder = batchHolder;
            } else {
                holder = new BackWfKdtxParamHolder(templateType);
            }
            holder.setWriteOffParamManager(paramManager);
            holder.setUnWriteOffLog(unWriteOffLog);
            for (Map.Entry<Long, List<DynamicObject>> entry : typeRecords.entrySet()) {
                WriteOffTypeConfig typeConfig = typeConfigs.get(entry.getKey());
                holder.addWfType(typeConfig);
                for (DynamicObject record : entry.getValue()) {
                    // 先登记记录再登记其反写sql（分批时sql归属最近登记的记录）
                    holder.addWfRecord(record, typeConfig);
                    addBackSql(holder, record, typeConfig);
                    addAutoBills(holder, record, typeConfig.getId());
                }
            }
            if (isChargeOff) {
                // Charge-off passes the reason under the key caReason. singletonMap accepts a null
                // reason.
                holder.doCaKdtx(Collections.singletonMap("caReason", caReason));
            } else {
                holder.doKdtx();
            }
        } catch (RuntimeException e) {
            unWriteOffLog.markFail(e.getMessage());
            throw e;
        } finally {
            UnWriteOffLogHelper.save(unWriteOffLog);
        }
    }

    /**
     * 记录登记的核销自动生成单据（autobillentry），反核销时一并删除
     */
    private static void addAutoBills(BackWfKdtxParamHolder holder, DynamicObject record, Long typeId) {
        // Records without an autobillentry entry add nothing. Otherwise one DeleteAutoBill per
        // record is added, holding one config per row, even when the entry has no rows.
        if (!record.getDataEntityType().getEntries().containsKey("autobillentry")) {
            return;
        }
        DeleteAutoBill autoBill = new DeleteAutoBill();
        for (DynamicObject row : record.getDynamicObjectCollection("autobillentry")) {
            autoBill.getAutoBillConfigs().add(new AutoBillConf(row.getString("autobilltype_id"), typeId, row.getLong("autobillid")));
        }
        holder.addAutoBill(autoBill);
    }

    private static Map<Long, WriteOffTypeConfig> loadTypes(Collection<Long> typeIds) {
        // Types are read from the cache by id. The result is keyed by each config's own id, so ids
        // with no type object are absent and a later get returns null for them.
        Map<Object, DynamicObject> typeObjs = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype",
                new QFilter("id", "in", typeIds).toArray());
        Map<Long, WriteOffTypeConfig> typeConfigs = new LinkedHashMap<>(typeObjs.size());
        for (DynamicObject typeObj : typeObjs.values()) {
            WriteOffTypeConfig typeConfig = WriteOffTypeConfig.build(typeObj);
            typeConfigs.put(typeConfig.getId(), typeConfig);
        }
        return typeConfigs;
    }

    /**
     * 冲回核销时的回写：每行记录的单据剩余字段加回、已核销字段减去本次核销数量
     */
    private static void addBackSql(BackWfKdtxParamHolder holder, DynamicObject record, WriteOffTypeConfig typeConfig) {
        // Left-right templates take the pair form. Other templates read one bill per entry row,
        // through e_billtype_id, e_billid and e_entryid.
        if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == typeConfig.getWfRecordTemplateEnum()) {
            addPairBackSql(holder, record, typeConfig);
            return;
        }
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            String billType = entry.getString("e_billtype_id");
            WriteOffColumnConfig columnConfig = typeConfig.getBillConfByBillType(billType).getWriteOffColumnConfig();
            BigDecimal qty = entry.getBigDecimal("e_wfqty");
            // Each row yields two updates with the same quantity: an e_wfqty of 5 adds 5 to the
            // write-off field key and subtracts 5 from the written field key of that bill row.
            addBackSql(holder, entry.get("e_billid"), entry.get("e_entryid"), billType, columnConfig.getWriteOffFieldKey(), "+", qty);
            addBackSql(holder, entry.get("e_billid"), entry.get("e_entryid"), billType, columnConfig.getWrittenFieldKey(), "-", qty);
        }
    }

    /**
     * 左右模板：每行分录左侧为本方单据（记录的单据类型的单据配置），右侧（ass前缀）为另一单据配置的对方单据，
     * 红蓝核销时两个单据配置为同一单据
     */
    private static void addPairBackSql(BackWfKdtxParamHolder holder, DynamicObject record, WriteOffTypeConfig typeConfig) {
        // Configs are compared by identity. Only the object returned for the record's billtype_id
        // reads unprefixed fields, and every other config, even one for the same bill type, reads
        // assbillid, assbillentryid and asscurwfamount.
        WriteOffBillConfig mainConfig = typeConfig.getBillConfByBillType(record.getString("billtype_id"));
        for (WriteOffBillConfig billConfig : typeConfig.getBillConfs()) {
            String prefix = billConfig == mainConfig ? "" : "ass";
            WriteOffColumnConfig columnConfig = billConfig.getWriteOffColumnConfig();
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // Each side moves by its own curwfamount, using the field keys of its own column
                // config.
                BigDecimal qty = entry.getBigDecimal(prefix + "curwfamount");
                addBackSql(holder, entry.get(prefix + "billid"), entry.get(prefix + "billentryid"), billConfig.getBillType(),
                        columnConfig.getWriteOffFieldKey(), "+", qty);
                addBackSql(holder, entry.get(prefix + "billid"), entry.get(prefix + "billentryid"), billConfig.getBillType(),
                        columnConfig.getWrittenFieldKey(), "-", qty);
            }
        }
    }

    private static void addBackSql(BackWfKdtxParamHolder holder, Object billId, Object entryId, String billType, String fieldKey,
                                   String operator, BigDecimal qty) {
        // A config without the field key adds no update for it.
        if (fieldKey == null || fieldKey.isEmpty()) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billType);
        // A key with a dot names an entry field: billentry.wfqty updates the billentry table keyed
        // by entryId, while a key without a dot updates the header table keyed by billId. With
        // several dots, everything before the last one is taken as the entry key.
        int dot = fieldKey.lastIndexOf('.');
        EntityTypeBase fieldOwner = dot < 0 ? billEntityType : billEntityType.getEntries().get(fieldKey.substring(0, dot));
        String column = fieldOwner.getFields().get(fieldKey.substring(dot + 1)).getColumn();
        Object pk = dot < 0 ? billId : entryId;
        // Only the quantity and the pk are bound as parameters. The table and column names come
        // from entity metadata, giving a statement of the form update T set C = C - ? where PK =
        // ?.
        String sql = "update " + fieldOwner.getTable() + " set " + column + " = " + column + " " + operator
                + " ? where " + fieldOwner.getPkColumn() + " = ?";
        // The statement is routed by the bill entity's DB route key.
        holder.addSql(billEntityType.getDBRouteKey(), sql, new Object[]{qty, pk});
    }
}
