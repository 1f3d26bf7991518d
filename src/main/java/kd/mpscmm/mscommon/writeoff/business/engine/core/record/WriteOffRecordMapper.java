/*
 * Collects the main and assist write-off objects of one write-off and turns them into a record
 * bill and into write-back updates. addWriteOffObject clears any built bill, so getRecordBill
 * rebuilds it from all mappings added so far. The header comes from the first mapping added, which
 * is taken as the main bill. Entries are either one per object or, in the left-right template,
 * pairs of main and assist objects split by quantity. getWfWriteBackSql groups the update
 * statements and their parameters by database route, then by statement.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeBase;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 一张核销记录单：由一次核销的主方与辅方对象生成。
 * 单据头取主方单据，每个核销对象一行分录（单据、分录、本次核销数量），
 * 再按核销类别的字段映射把单据字段带到记录单；并生成回写单据核销字段的sql。
 */
public class WriteOffRecordMapper {

    /**
     * Key of the record bill's entry. In the field map, a record field that starts with "entry."
     * is written on that entry.
     */
    private static final String ENTRY = "entry";

    private final WriteOffTypeContext typeContext;

    private final List<RecordMapping> recordMappings = new ArrayList<>(4);

    private DynamicObject recordBill;

    public WriteOffRecordMapper(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
    }

    public void addWriteOffObject(WriteOffObjectBase writeOffObject, BigDecimal wfQty, boolean isMain) {
        recordMappings.add(new RecordMapping(writeOffObject, wfQty, isMain));
        // Adding an object clears the built bill so the next getRecordBill includes the new
        // object.
        recordBill = null;
    }

    public boolean isEmpty() {
        return recordMappings.isEmpty();
    }

    public List<RecordMapping> getRecordMappings() {
        return recordMappings;
    }

    /**
     * 核销记录单，首次取时生成。
     */
    public DynamicObject getRecordBill() {
        if (recordBill == null) {
            // Needs at least one mapping, since the header is read from the first one.
            recordBill = buildRecordBill();
        }
        return recordBill;
    }

    private DynamicObject buildRecordBill() {
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        String recordNum = typeConfig.getRecordNum();
        MainEntityType recordType = EntityMetadataCache.getDataEntityType(recordNum);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(recordNum);
        // 先取主键：保存前即按记录构建业务键
        record.set("id", DB.genGlobalLongId());
        // The first mapping added supplies the header bill type, id and number, whatever its main
        // flag is.
        WriteOffObjectBase main = recordMappings.get(0).getWriteOffObject();
        setValue(record, recordType, "billtype", main.getWFBillEntityName());
        setValue(record, recordType, "billid", main.getWriteOffBillPk());
        setValue(record, recordType, "billno", main.getWfBillBillNo());
        setValue(record, recordType, "writeofftypeid", typeConfig.getId());
        setValue(record, recordType, "createtime", new Date());
        // Header-level mapped fields come only from the first mapping's bill.
        mapFields(record, recordType, main, false);
        EntryType entryType = recordType.getEntries().get(ENTRY);
        if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == typeConfig.getWfRecordTemplateEnum()) {
            // The left-right template returns here and never builds the one-row-per-object entries
            // below.
            buildPairEntries(record, entryType);
            return record;
        }
        DynamicObjectCollection entries = record.getDynamicObjectCollection(ENTRY);
        for (RecordMapping mapping : recordMappings) {
            WriteOffObjectBase object = mapping.getWriteOffObject();
            DynamicObject entry = entries.addNew();
            setValue(entry, entryType, "e_billtype", object.getWFBillEntityName());
            setValue(entry, entryType, "e_billid", object.getWriteOffBillPk());
            setValue(entry, entryType, "e_billno", object.getWfBillBillNo());
            // The entry key holds the object's own key, so with no entry selected it is the bill
            // key.
            setValue(entry, entryType, "e_entryid", object.getPkValue());
            setValue(entry, entryType, "e_ismain", mapping.isMain());
            setValue(entry, entryType, "e_wfqty", mapping.getWfQty());
            mapFields(entry, entryType, object, true);
            // Lets callers find the entry that was built for each object.
            mapping.setRecordEntry(entry);
        }
        return record;
    }

    /**
     * 左右模板：主方与辅方对象按本次核销数量依次配对，每对一行分录（本方在左，对方在右）。
     */
    private void buildPairEntries(DynamicObject record, EntryType entryType) {
        // Mains and assists keep the order in which they were added, and that order sets the
        // pairing.
        List<RecordMapping> mains = new ArrayList<>(2);
        List<RecordMapping> assists = new ArrayList<>(2);
        for (RecordMapping mapping : recordMappings) {
            (mapping.isMain() ? mains : assists).add(mapping);
        }
        int i = 0;
        int j = 0;
        // Example: main 5 and assists 3 then 2 give two rows, one of 3 and one of 2. The main
        // row's leftover 2 goes with the second assist. When one side is empty the loop never
        // runs, so the null start value is never read.
        BigDecimal mainLeft = mains.isEmpty() ? null : mains.get(0).getWfQty();
        BigDecimal assistLeft = assists.isEmpty() ? null : assists.get(0).getWfQty();
        while (i < mains.size() && j < assists.size()) {
            // Each row takes the smaller remaining amount, so at least one side is used up in
            // every step.
            BigDecimal qty = mainLeft.min(assistLeft);
            DynamicObject entry = record.getDynamicObjectCollection(ENTRY).addNew();
            setPairSide(entry, entryType, mains.get(i), "", qty);
            setPairSide(entry, entryType, assists.get(j), "ass", qty);
            mainLeft = mainLeft.subtract(qty);
            assistLeft = assistLeft.subtract(qty);
            // An index moves on only when its side's remaining amount reaches zero. Once it moves
            // past the end, the loop ends.
            if (mainLeft.signum() == 0 && ++i < mains.size()) {
                mainLeft = mains.get(i).getWfQty();
            }
            if (assistLeft.signum() == 0 && ++j < assists.size()) {
                assistLeft = assists.get(j).getWfQty();
            }
        }
    }

    private void setPairSide(DynamicObject entry, EntryType entryType, RecordMapping mapping, String prefix, BigDecimal qty) {
        WriteOffObjectBase object = mapping.getWriteOffObject();
        setValue(entry, entryType, prefix + "billid", object.getWriteOffBillPk());
        setValue(entry, entryType, prefix + "billentryid", object.getPkValue());
        setValue(entry, entryType, prefix + "billno", object.getWfBillBillNo());
        setValue(entry, entryType, prefix + "curwfamount", qty);
        // Mapped entry fields carry no prefix. When both sides map the same record field, the
        // assist side is written second and its value is the one kept.
        mapFields(entry, entryType, object, true);
        if (mapping.getRecordEntry() == null) {
            // An object that spans several paired rows keeps the first of them as its record
            // entry.
            mapping.setRecordEntry(entry);
        }
    }

    /**
     * 按核销对象所属单据的字段映射赋值：单据头只取映射到单据头的字段，分录只取映射到分录的字段。
     */
    private void mapFields(DynamicObject target, EntityTypeBase targetType, WriteOffObjectBase object, boolean isEntry) {
        // The field map is looked up by the write-off type and the object's bill type, so each
        // side of a record uses its own bill's map. No map leaves the target unchanged.
        RecordMappingConfig mappingConfig = typeContext.getConfigManager()
                .getRecordMappingConfig(typeContext.getTypeConfig().getId(), object.getWFBillEntityName());
        if (mappingConfig == null) {
            return;
        }
        for (Map.Entry<String, String> field : mappingConfig.getFieldMap().entrySet()) {
            String recordField = field.getKey();
            // Keys with the "entry." prefix go only to entries, and all other keys go only to the
            // header.
            boolean entryField = recordField.startsWith(ENTRY + ".");
            if (entryField == isEntry) {
                // Example: "entry.e_material" becomes "e_material", the prefix length 5 plus 1 for
                // the dot.
                String name = entryField ? recordField.substring(ENTRY.length() + 1) : recordField;
                // The map value is the key used to read the source row, and the map key is the
                // record field.
                setValue(target, targetType, name, object.getWriteOffObject().get(field.getValue()));
            }
        }
    }

    /**
     * 字段存在时赋值（基础资料字段赋主键）。
     */
    private static void setValue(DynamicObject target, EntityTypeBase type, String field, Object value) {
        // Fields that the target type does not define are skipped without error, so a record type
        // can leave out any optional field.
        if (type.getFields().containsKey(field)) {
            target.set(field, value);
        }
    }

    /**
     * 回写sql：每个核销对象的剩余字段减去、已核销字段加上本次核销数量。
     * 键为库路由，再按sql分组参数。
     */
    public Map<String, Map<String, List<Object[]>>> getWfWriteBackSql() {
        Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(4);
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        for (RecordMapping mapping : recordMappings) {
            WriteOffObjectBase object = mapping.getWriteOffObject();
            WriteOffBillConfig billConfig = typeConfig.getBillConf(object.getBillAlias());
            WriteOffColumnConfig columnConfig = billConfig.getWriteOffColumnConfig();
            // Both updates use the same quantity: the remaining field goes down by it and the
            // written field goes up by it.
            addWriteBackSql(sqlMap, object, columnConfig.getWriteOffFieldKey(), "-", mapping.getWfQty());
            addWriteBackSql(sqlMap, object, columnConfig.getWrittenFieldKey(), "+", mapping.getWfQty());
        }
        return sqlMap;
    }

    private static void addWriteBackSql(Map<String, Map<String, List<Object[]>>> sqlMap, WriteOffObjectBase object,
            String fieldKey, String operator, BigDecimal qty) {
        // A bill with no such field configured gets no update for it.
        if (fieldKey == null || fieldKey.isEmpty()) {
            return;
        }
        MainEntityType billType = EntityMetadataCache.getDataEntityType(object.getWFBillEntityName());
        int dot = fieldKey.lastIndexOf('.');
        // A key with a dot names an entry and field, e.g. "billentry.unwfqty", and updates the
        // entry table. A key with no dot updates the header table.
        EntityTypeBase fieldOwner = dot < 0 ? billType : billType.getEntries().get(fieldKey.substring(0, dot));
        String column = fieldOwner.getFields().get(fieldKey.substring(dot + 1)).getColumn();
        // Header updates are keyed by the bill key and entry updates by the object's own key,
        // which matches the table that is chosen.
        Object pk = dot < 0 ? object.getWriteOffBillPk() : object.getPkValue();
        // Both values are bound as parameters, so statements with the same text share one list
        // entry.
        String sql = "update " + fieldOwner.getTable() + " set " + column + " = " + column + " " + operator
                + " ? where " + fieldOwner.getPkColumn() + " = ?";
        Map<String, List<Object[]>> routeSqls = MapUtils.mapGetMapValue(sqlMap, billType.getDBRouteKey());
        // Each object adds one parameter row, {qty, pk}, to the list for its statement under its
        // database route.
        MapUtils.mapGetListValue(routeSqls, sql).add(new Object[] {qty, pk});
    }
}
