/*
 * Reverses the write-off records of one type. The records are loaded and handed to
 * DefaultUnWfPlugin.beforeWfRecordDelete first. Without charge-off they are then deleted by id.
 * With charge-off they are kept, and one copy per record is saved with its entry-row numbers
 * negated and, where those fields exist, careason and srcrecordid set.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeBase;
import kd.bos.entity.FieldProp;
import kd.bos.kdtx.common.Param;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;

/**
 * 反核销最终一致性服务：删除核销记录。
 * 冲销时记录保留，另存一张数量金额取反的红字记录（带冲销原因和原记录id），红字核销生效后与原记录相抵
 */
public class WriteOffRecordDeleteService {

    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        // Only Boolean.TRUE selects charge-off; null means delete.
        boolean isChargeOff = Boolean.TRUE.equals(backWfParam.getChargeOff());
        String recordEntity = backWfParam.getBillNumber();
        List<DynamicObject> records = KDTXHelper.loadRecords(recordEntity, backWfParam.getRecordIds());
        // Runs in both modes, before any delete or save.
        new DefaultUnWfPlugin(backWfParam.getTypeId(), isChargeOff).beforeWfRecordDelete(records);
        if (!isChargeOff) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(recordEntity), backWfParam.getRecordIds().toArray());
            return;
        }
        Map<String, Object> paramMap = backWfParam.getParamMap();
        // With no param map, the reason is null.
        Object caReason = paramMap == null ? null : paramMap.get("caReason");
        List<DynamicObject> redRecords = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            DynamicObject redRecord = BusinessDataServiceHelper.newDynamicObject(recordEntity);
            // The header has no parent, so its numbers are copied without negation.
            copyFields(record, redRecord);
            setIfExists(redRecord, "careason", caReason);
            setIfExists(redRecord, "srcrecordid", record.getPkValue());
            // Both the source record and the new red record must have an "entry" collection.
            DynamicObjectCollection redEntries = redRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // Entry rows have a parent, so each BigDecimal field is negated, e.g. 12.50
                // becomes -12.50.
                copyFields(entry, redEntries.addNew());
            }
            redRecords.add(redRecord);
        }
        // All red records are saved in a single call.
        SaveServiceHelper.save(redRecords.toArray(new DynamicObject[0]));
    }

    /**
     * 复制字段值（不含主键），分录的数量金额取反
     */
    private static void copyFields(DynamicObject source, DynamicObject target) {
        EntityTypeBase type = source.getDataEntityType();
        // Any object with a parent is treated as an entry row; top-level objects keep their
        // values.
        boolean isEntry = source.getParent() != null;
        for (FieldProp field : type.getFields().values()) {
            Object value = source.get(field.getName());
            // Every BigDecimal field on an entry row is negated, not only the quantity and amount
            // fields; zero stays zero.
            if (isEntry && value instanceof BigDecimal) {
                value = ((BigDecimal) value).negate();
            }
            // A reference field that holds an object is set to that object's pk.
            target.set(field.getName(), field.isRef() && value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
    }

    private static void setIfExists(DynamicObject target, String field, Object value) {
        // Fields the entity lacks are skipped, so entities without careason or srcrecordid still
        // save.
        if (target.getDataEntityType().getFields().containsKey(field)) {
            target.set(field, value);
        }
    }
}
